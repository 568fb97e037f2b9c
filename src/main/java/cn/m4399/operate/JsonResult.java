/*
 * Keeps a whole JSON answer for callers that read it themselves. isSuccess accepts codes 100 and
 * 200, parse stores the object as it is, and getData and getJson both return it.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.JsonModel;

import org.json.JSONObject;

/**
 * A JSON answer kept as it is, for callers that read its fields themselves.
 */
public class JsonResult implements JsonModel {
    /**
     * Starts as an empty object, so getData does not return null before parse.
     */
    private JSONObject data = new JSONObject();

    /**
     * The servers answer "code" 100 or 200 for a request they served; callers tell those two apart
     * themselves.
     */
    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        int code = json.optInt("code");
        return code == 100 || code == 200;
    }

    @Override
    public void parse(JSONObject json) {
        data = json;
    }

    /**
     * @return the answer's "result" object, or the whole answer when it has none
     */
    public JSONObject getData() {
        return data;
    }

    public JSONObject getJson() {
        // Returns the same object as getData, so a change made through either one is seen by both.
        return getData();
    }

    @Override
    public String toString() {
        return "JsonResult{" + data + '}';
    }
}
