/*
 * Holds the data for the status bubble. parse creates closeButton and button anew on every call,
 * so both stay null until parse has run. parse reads data directly, so it must be non-null. Only
 * the first entry of the buttons array is used, and an absent close object leaves an empty
 * ButtonInfo.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusPopupInfo {

    public boolean onlyFirst;
    public String title;
    public String content;
    public ButtonInfo closeButton;
    public ButtonInfo button;

    public void parse(JSONObject data) {
        onlyFirst = data.optInt("only_first") == 1;
        title = data.optString("title");
        content = data.optString("content");
        closeButton = new ButtonInfo();
        JSONObject jsonBtn = data.optJSONObject("close_btn");
        if (null != jsonBtn) {
            closeButton.parse(jsonBtn);
        }
        JSONArray jarr = data.optJSONArray("buttons");
        button = new ButtonInfo();
        if (null != jarr && jarr.length() > 0) {
            JSONObject json = jarr.optJSONObject(0);
            button.parse(json);
        }
    }
}
