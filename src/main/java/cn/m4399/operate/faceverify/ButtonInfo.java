/*
 * Holds one server-described button, with its label, action string and popup and order ids, read
 * from a JSON object; a null object leaves every field unchanged.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONObject;

public class ButtonInfo {

    public String popupId;
    public String orderNo;
    public String name;
    public String func;

    void parse(JSONObject data) {
        if (null == data) {
            return;
        }
        name = data.optString("name");
        func = data.optString("func");
        popupId = data.optString("popup_id", "");
        orderNo = data.optString("order_no", "");
    }
}
