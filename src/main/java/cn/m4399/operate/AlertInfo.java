package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The float popup (pop_config type 2): a bubble with a text, an optional link and one action
 * button, which counts finalTime seconds down with finalText before it goes away.
 */
public class AlertInfo {
    public String content;
    public String popupId;
    public String finalText;
    /**
     * In seconds.
     */
    public int finalTime;
    /**
     * The first entry of "buttons"; without one its func is null and no button is shown.
     */
    public final PopupAction buttons = new PopupAction();
    public final LinkInfo link = new LinkInfo();

    void parse(JSONObject json) {
        content = json.optString("content");
        popupId = json.optString("popup_id", "");
        finalText = json.optString("final_text");
        finalTime = json.optInt("final_time");
        JSONArray array = json.optJSONArray("buttons");
        if (array != null) {
            buttons.parse(array.optJSONObject(0));
        }
        link.parse(json.optJSONObject("link"));
    }
}
