/*
 * Parses a carrier pre-login reply into a result code, a message and an access-code expiry, and
 * decides whether that pre-login can still be used. A reply that is empty, unparsable or lacks a
 * result keeps the default code, for which errorMessage returns a dedicated string resource.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.util.ResUtils;

class CtPreLoginStatus {
    int code;
    String operatorType;
    private String message;
    private String accessCode;
    private long expiredTime;

    CtPreLoginStatus() {
        this.code = 80104;
    }

    static CtPreLoginStatus parse(String rawString) {
        CtPreLoginStatus obj = new CtPreLoginStatus();

        if (TextUtils.isEmpty(rawString)) {
            return obj;
        }

        try {
            JSONObject rawJson = new JSONObject(rawString);
            // Fields are set one at a time, so if parsing fails later, the fields already read are
            // kept.
            obj.code = rawJson.optInt("result", 80104);
            obj.message = rawJson.optString("msg", "");
            // For this code the server message is replaced by a localized string resource.
            if (obj.code == -10008) {
                obj.message = ResUtils.getString(ResUtils.findStringId("m4399_login_error_over_limit"));
            }

            JSONObject data = rawJson.optJSONObject("data");
            if (data != null) {
                obj.accessCode = data.optString("accessCode");
                obj.expiredTime = data.optLong("expiredTime");
                obj.operatorType = data.optString("operatorType");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return obj;
    }

    boolean isValid() {
        // Valid only for result 0 with an expiry, in epoch milliseconds, still in the future; e.g.
        // a reply without data leaves expiredTime at 0, so it is never valid.
        return code == 0 && System.currentTimeMillis() < expiredTime;
    }

    String errorMessage() {
        // Prefers the server message, then the resource for the default code, then a fixed
        // fallback.
        return !TextUtils.isEmpty(message)
                ? message
                : code == 80104 ? ResUtils.getString(ResUtils.findStringId("ct_account_error_not_pre_login")) :
                "Unknown error";
    }

    @Override
    public String toString() {
        return "CtPreLoginStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }
}
