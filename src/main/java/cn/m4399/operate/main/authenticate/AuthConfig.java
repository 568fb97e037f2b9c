/*
 * Turns the server's authentication reply into a status code, dialog texts and buttons, and picks
 * a display type that DialogFactory maps to a dialog class (1 audit, 2 unary, 3 and, 4 or).
 * isSuccess accepts a reply only on HTTP 200 with a JSON "code" of 200 and a non-empty "result".
 * parse then sets each field, and it chooses displayType through a chain of overrides in which
 * later rules win. Button JSON is read by two helpers: plain buttons keep only a name and func,
 * and complex buttons also keep up to two links that become authentication steps.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.JsonModel;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthConfig implements JsonModel {
    int status;
    int displayType;
    String title;
    String content;
    String tips;
    AuthButton skipButton;
    ComplexButton otherLink;
    AuthButton closeButton;
    ComplexButton mainButton;

    /**
     * Server status 1 becomes 50 (passed) and 2 becomes 54 (auditing). Any other value becomes 51,
     * including a missing status, since optInt yields 0.
     */
    private int statusToResult(int state) {
        switch (state) {
            case 1:
                return 50;
            case 2:
                return 54;
            default:
                return 51;
        }
    }

    AuthButton parseSimpleButton(JSONObject json) {
        if (json == null)
            return null;
        AuthButton button = new AuthButton();
        button.name = json.optString("name");
        button.func = json.optString("func");

        return button;
    }

    boolean hasSkip() {
        return skipButton != null;
    }

    ComplexButton parseComplexButton(JSONObject json) {
        if (json == null)
            return null;
        ComplexButton button = new ComplexButton();
        button.name = json.optString("name");
        button.func = json.optString("func");

        // A close button carries no links, so isClose and hasSecondLink are never both true on one
        // button.
        if ("close".equals(button.func))
            return button;

        // Only the first two url entries are read and later ones are ignored; one entry gives a
        // single-step button, two give an AndDialog chain.
        JSONArray url = json.optJSONArray("url");
        if (url != null) {
            int count = url.length();
            if (count > 0) {
                JSONObject firstLink = url.optJSONObject(0);
                button.firstLink = new Link(
                        firstLink.optString("type"), firstLink.optString("value"));
            }

            if (count > 1) {
                JSONObject secondLink = url.optJSONObject(1);
                button.secondLink = new Link(
                        secondLink.optString("type"), secondLink.optString("value"));
            }
        }

        return button;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return code == 200
                && new JsonChecker()
                .requireValue(200, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // When there is no "config" object, displayType stays 4 and mainButton stays null, so
        // AuthManager replies 57 unless the status is 50.
        status = statusToResult(json.optInt("status"));
        // Default as OrDialog
        displayType = 4;

        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            title = config.optString("title");
            content = config.optString("content");
            tips = config.optString("tips");
            skipButton = parseSimpleButton(config.optJSONObject("btn_skip"));
            otherLink = parseComplexButton(config.optJSONObject("other_link"));
            closeButton = parseSimpleButton(config.optJSONObject("btn_x"));

            JSONArray btnArray = config.optJSONArray("buttons");
            if (btnArray != null) {
                // Only the first entry of "buttons" is used; an empty array leaves mainButton
                // null.
                mainButton = parseComplexButton(btnArray.optJSONObject(0));
            }

            // Default as UnaryDialog displaying
            displayType = 2;
            // Worked example: status 2 with a main button whose func is "close" gives 54 and type
            // 1 (audit); a non-close main button gives type 4 instead.
            if (mainButton != null) {
                if (status == 54) {
                    displayType = mainButton.isClose()
                            ? 1
                            : 4;
                }
                // A second link overrides the status rule. For example, status 2 with a two-link
                // main button gives type 3.
                if (mainButton.hasSecondLink()) {
                    displayType = 3;
                }
            }

            // An other_link always forces type 4, whatever was chosen above.
            if (otherLink != null) {
                displayType = 4;
            }
        }
    }

    static class AuthButton {
        String name;
        String func;
    }

    static class ComplexButton extends AuthButton {
        String type;
        Link firstLink;
        Link secondLink;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * type selects the step in AuthStep.createStep, and value is the URL handed to that step's
     * perform.
     */
    static class Link {
        String type, value;

        public Link(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
