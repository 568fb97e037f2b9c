/*
 * Reads the manual-review card from its JSON object into final parts created together with the
 * popup, so parse only fills them in. Each part parses its own child object and ignores a missing
 * one. review is read inline because Review has no parse of its own. parse expects a non-null
 * object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The manual-review card (pop_config type 4): the progress of a real-name review, with its
 * warning, links, review button and the actions of its close icon and account row. Every part is
 * present after construction, empty when the JSON lacks it.
 */
public class ManualCheckPopup {
    /**
     * The close icon shows only when its url is not empty.
     */
    public final LinkInfo close = new LinkInfo();
    public final AccountInfo account = new AccountInfo();
    public String title;
    public String warnTip;
    /**
     * 1 shows the warning icon.
     */
    public int warnLevel;
    public String tip;
    /**
     * Its url is a format string taking the uid, the access token and the game id.
     */
    public final LinkInfo foreignLink = new LinkInfo();
    public final LinkInfo link = new LinkInfo();
    public final Review review = new Review();
    public final LinkInfo destroy = new LinkInfo();
    public final PopupAction closeAction = new PopupAction();
    public final PopupAction accountAction = new PopupAction();
    public float dimAmount;
    /**
     * True only when only_first is 1; any other value, or none, gives false.
     */
    public boolean onlyFirst;

    void parse(JSONObject json) {
        // optJSONObject gives null for a missing or non-object key, and LinkInfo.parse then leaves
        // the link as it was.
        close.parse(json.optJSONObject("close"));
        account.parse(json.optJSONObject("account"));
        title = json.optString("title");
        warnTip = json.optString("warn_tip");
        warnLevel = json.optInt("warn_level");
        tip = json.optString("tip");
        foreignLink.parse(json.optJSONObject("foreign"));
        link.parse(json.optJSONObject("link"));
        JSONObject reviewJson = json.optJSONObject("review");
        // Without a review object, text and targetUrl keep their earlier values, which on a fresh
        // popup are null.
        if (reviewJson != null) {
            review.text = reviewJson.optString("name");
            review.targetUrl = reviewJson.optString("url");
        }
        destroy.parse(json.optJSONObject("destroy"));
        closeAction.parse(json.optJSONObject("close_action"));
        accountAction.parse(json.optJSONObject("account_action"));
        // Without transparency the dim amount is 0.6; the double is narrowed to float.
        dimAmount = (float) json.optDouble("transparency", 0.6);
        onlyFirst = json.optInt("only_first") == 1;
    }

    public static class AccountInfo {
        public boolean shown;
        public String text;

        void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            // Only show equal to 1 shows the row; any other value hides it.
            shown = json.optInt("show") == 1;
            text = json.optString("text");
        }
    }

    public static class Review {
        public String text;
        /**
         * A format string taking the uid, the access token and the game id.
         */
        public String targetUrl;
    }
}
