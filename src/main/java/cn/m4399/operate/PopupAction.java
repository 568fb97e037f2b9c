/*
 * Parses one popup action from JSON into public name, func and popup id fields, and ignores a null
 * object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class PopupAction {
    public String name;
    public String func;
    // 动作关联的popup的id
    public String popupId;

    void parse(JSONObject object) {
        if(object==null) return;
        name = object.optString("name");
        func = object.optString("func");
        popupId = object.optString("popup_id", "");
    }

}
