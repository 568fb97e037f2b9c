/*
 * Holds the parameters the face service returns for one work order and turns them into the face
 * SDK's log-in Bundle. isSuccess gates the answer. parse copies its snake_case fields into the
 * public fields. isValid checks that none of the seven log-in fields is empty. toBundle merges
 * them with the scan options under the KEY_ constants. The expected order is parse, then isValid,
 * then toBundle, since toBundle does not check the fields itself.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonModel;

/**
 * The parameters of one face verification, as the face service makes them for a work order: they
 * log the face SDK in for that order ({@link #toBundle}).
 */
public class FaceVerifyParams implements JsonModel {
    /**
     * The KEY_ constants are the Bundle keys toBundle writes, so whatever reads the Bundle must
     * use the same names.
     */
    public static final String KEY_ORDER_NO = "orderNo";
    public static final String KEY_FACE_ID = "faceId";
    public static final String KEY_APP_ID = "appId";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_NONCE = "nonce";
    public static final String KEY_SIGN = "sign";
    public static final String KEY_LICENCE = "licence";
    public static final String KEY_VERSION = "version";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_COLOR = "color";
    public static final String KEY_RECORD_VIDEO = "recordVideo";
    public static final String KEY_PLAY_VOICE = "playVoice";

    /**
     * These fields stay null until parse runs. After parse, a key the answer lacks gives an empty
     * string, not null, because optString returns an empty string then.
     */
    public String orderNo;
    public String faceId;
    public String appId;
    public String userId;
    public String nonce;
    public String sign;
    public String licence;
    public String version;

    /**
     * Only code 200 brings parameters; 201 (verified before) and the errors bring none.
     */
    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        // optInt gives 0 when "code" is missing or not a number, so such an answer never counts as
        // a success.
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        orderNo = json.optString("order_no");
        faceId = json.optString("face_id");
        appId = json.optString("app_id");
        userId = json.optString("user_id");
        nonce = json.optString("nonce");
        sign = json.optString("sign");
        licence = json.optString("licence");
        // Only version has a fallback: an answer without "version" gets "1.0.0" instead of an
        // empty string.
        version = json.optString("version", "1.0.0");
    }

    /**
     * @return true when every parameter the SDK's log-in needs is there
     */
    public boolean isValid() {
        // version is left out of the check, because parse falls back to "1.0.0" when it is
        // missing.
        String[] required = {orderNo, faceId, appId, userId, nonce, sign, licence};
        for (String value : required) {
            // TextUtils.isEmpty is true for both null and "", so a parse that never ran and a
            // missing key both fail the check.
            if (TextUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the parameters and the scan options, as the face SDK's log-in takes them
     */
    public Bundle toBundle(FvOptions options) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ORDER_NO, orderNo);
        bundle.putString(KEY_FACE_ID, faceId);
        bundle.putString(KEY_APP_ID, appId);
        bundle.putString(KEY_USER_ID, userId);
        bundle.putString(KEY_NONCE, nonce);
        bundle.putString(KEY_SIGN, sign);
        bundle.putString(KEY_LICENCE, licence);
        bundle.putString(KEY_VERSION, version);
        // options must not be null, because its four fields are read directly.
        bundle.putString(KEY_LANGUAGE, options.language);
        bundle.putString(KEY_COLOR, options.color);
        bundle.putBoolean(KEY_RECORD_VIDEO, options.recordVideo);
        bundle.putBoolean(KEY_PLAY_VOICE, options.playVoice);
        return bundle;
    }

    /**
     * The sign and the licence are left out, as this goes to the log.
     */
    @Override
    public String toString() {
        return "FaceVerifyParams{" +
                "orderNo='" + orderNo + '\'' +
                ", faceId='" + faceId + '\'' +
                ", appId='" + appId + '\'' +
                ", userId='" + userId + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
