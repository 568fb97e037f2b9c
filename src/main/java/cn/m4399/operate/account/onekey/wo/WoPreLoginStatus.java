/*
 * Parses the SDK's JSON pre-login answer into a result code, message, masked mobile, access code
 * and expiry time. isValid accepts it only with code 0 before expiry.
 */
package cn.m4399.operate.account.onekey.wo;

import org.json.JSONObject;

class WoPreLoginStatus {
    private String msgId;
    private String traceId;
    private long expiredAt;

    /**
     * 80104 remains when the text is not JSON. A present object lacking resultCode gives 0 through
     * optInt.
     */
    int resultCode = 80104;
    String resultMsg;
    String operatorType;
    String accessCode;
    String mobile;

    static WoPreLoginStatus parse(String dataStr) {
        WoPreLoginStatus status = new WoPreLoginStatus();
        try {
            JSONObject object = new JSONObject(dataStr);
            status.resultCode = object.optInt("resultCode");
            status.resultMsg = object.optString("resultMsg");
            status.traceId = object.optString("traceId");
            status.operatorType = object.optString("operatorType");

            JSONObject data = object.optJSONObject("resultData");
            if (null != data) {
                status.accessCode = data.optString("accessCode");
                status.mobile = data.optString("mobile");
                // expires is in seconds and defaults to 180: parsing at t ms gives t + 180000, and
                // expires 600 gives t + 600000.
                status.expiredAt = System.currentTimeMillis() + data.optLong("expires", 180) * 1000;
                status.msgId = data.optString("msgId");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            status.resultMsg = e.getMessage();
        }
        return status;
    }

    boolean isValid() {
        // Code 0 without resultData still fails, because expiredAt stays 0.
        return resultCode == 0 && System.currentTimeMillis() < expiredAt;
    }

    @Override
    public String toString() {
        return "WoPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", mobile='" + mobile + '\'' +
                ", traceId='" + traceId + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", expiredAt=" + expiredAt +
                ", msgId='" + msgId + '\'' +
                '}';
    }
}
