/*
 * Turns the JSON string returned by the telecom auth SDK into a result model. The top-level
 * "result" becomes the code, and "msg" and "reqId" become the message and request id. The optional
 * "data" object supplies the access code, auth code, expiry and operator type. Only code 0 counts
 * as success, and callers read accessToken and authCode directly after a successful parse.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CtLoginResult {
    private int code;
    private String message;
    private String reqId;

    String accessToken;
    String authCode;
    private String expiredTime;
    private String operatorType;

    /**
     * Never returns null: empty or unparseable input yields a model with code 80101, which
     * isSuccess treats as failure.
     */
    static CtLoginResult parse(String ret) {
        CtLoginResult model = new CtLoginResult();
        if (TextUtils.isEmpty(ret)) {
            model.code = 80101;
            return model;
        }
        try {
            JSONObject json = new JSONObject(ret);
            // A response without "result" is treated as a failure with 80101, never as success.
            model.code = json.optInt("result", 80101);
            model.message = json.optString("msg", "");
            model.reqId = json.optString("reqId");
            JSONObject data = json.optJSONObject("data");
            // Without a "data" object the token fields stay null rather than empty strings.
            if (data != null) {
                model.accessToken = data.optString("accessCode", "");
                model.authCode = data.optString("authCode", "");
                model.expiredTime = data.optString("expiredTime", "");
                model.operatorType = data.optString("operatorType", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            model.code = 80101;
        }
        return model;
    }

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return code == 0;
    }


    @Override
    public String toString() {
        return "CtLoginResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", reqId='" + reqId + '\'' +
                '}';
    }
}
