package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base type for configuration classes: the two buttons of a server-described popup, read from its
 * "buttons" array, where entry 0 is the negative (left) button and entry 1 the positive (right)
 * one. A missing entry leaves that button without text, so it is not shown.
 */
public abstract class BaseConfig {
    private final PopupAction negativeAction = new PopupAction();
    private final PopupAction positiveAction = new PopupAction();

    void parse(JSONObject json) {
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            negativeAction.parse(buttons.optJSONObject(0));
            positiveAction.parse(buttons.optJSONObject(1));
        }
    }

    public String getNegativeText() {
        return negativeAction.name;
    }

    public String getPositiveText() {
        return positiveAction.name;
    }

    public PopupAction getNegativeAction() {
        return negativeAction;
    }

    public PopupAction getPositiveAction() {
        return positiveAction;
    }
}
