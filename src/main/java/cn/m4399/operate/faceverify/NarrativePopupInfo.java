/*
 * Holds the data for the narrative dialog, read from JSON. The constructor creates both buttons so
 * the dialog can read their names even if parse is never called. parse ignores null data, sets
 * onlyFirst only when the value is exactly 1, and reads at most the first two entries of the
 * buttons array.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

public class NarrativePopupInfo {

    public boolean onlyFirst;
    public String title;
    public String content;
    public ButtonInfo firstButton;
    public ButtonInfo secondButton;

    public NarrativePopupInfo() {
        firstButton = new ButtonInfo();
        secondButton = new ButtonInfo();
    }

    public void parse(JSONObject data) {
        if (null == data) {
            return;
        }
        onlyFirst = data.optInt("only_first") == 1;
        title = data.optString("title");
        content = data.optString("content");
        JSONArray jarr = data.optJSONArray("buttons");
        if (null != jarr) {
            if (jarr.length() > 0) {
                JSONObject json = jarr.optJSONObject(0);
                firstButton.parse(json);
            }
            if (jarr.length() > 1) {
                JSONObject json = jarr.optJSONObject(1);
                secondButton.parse(json);
            }
        }
    }
}
