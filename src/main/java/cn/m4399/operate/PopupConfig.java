/*
 * Popup settings parsed from a JSON response: content, popup id, a last value and a transparency.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonModel;

public class PopupConfig implements JsonModel {
    public String content;
    public String popupId;
    public int last;
    public float transparency = 0.6F;

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        // Accepts a response only when "code" equals 200 and "result" is non-empty.
        return new JsonChecker()
                .requireValue(200, "code")
                .requireNonEmpty("result")
                .check(response);
    }

    @Override
    public void parse(JSONObject json) {
        this.content = json.optString("content");
        this.popupId = json.optString("popup_id", "");
        this.last = json.optInt("last");
        // The default of 0.6 stays when the field is missing or empty; "0.8" gives 0.8f, and
        // non-numeric text makes parseFloat throw NumberFormatException.
        String transparencyStr = json.optString("transparency");
        if (!TextUtils.isEmpty(transparencyStr)) {
            this.transparency = Float.parseFloat(transparencyStr);
        }
    }
}
