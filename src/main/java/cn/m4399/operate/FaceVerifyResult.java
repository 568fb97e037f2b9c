/*
 * Turns the face-verification library's result or error into one plain object with a numeric code,
 * a success flag and error strings. Callers can then summarize it, turn it into a map, or mark it
 * successful. The code is 200 for success, the error's own code when that is numeric, 421 when it
 * is not, and 422 when no error or result object was given.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import cn.m4399.operate.util.ChainedMap;
import cn.m4399.operate.util.ResUtils;

public class FaceVerifyResult {
    public int code;
    public String liveRate = "";
    public String similarity = "";
    public String errorDomain = "";
    public String errorCode = "";
    public String errorDesc = "";
    public String errorReason = "";
    /**
     * Shared instance that reports success with code 0.
     */
    static FaceVerifyResult defaultResult = new FaceVerifyResult(0, true);
    private boolean success;

    private FaceVerifyResult() {

    }

    private FaceVerifyResult(int code, boolean success) {
        this.code = code;
        this.success = success;
    }

    static FaceVerifyResult fromError(WbFaceError error) {
        FaceVerifyResult result = new FaceVerifyResult();
        result.success = false;
        if (error != null) {
            result.errorDomain = error.getDomain();
            result.errorCode = error.getCode();
            result.errorDesc = error.getDesc();
            result.errorReason = error.getReason();
            // 421 stays when the error code is not numeric, such as E1, while a numeric code such
            // as 41001 replaces it. Catching Throwable also covers a null code.
            result.code = 421;
            try {
                result.code = Integer.parseInt(error.getCode());
            } catch (Throwable ignored) {

            }
        } else {
            result.code = 422;
            result.errorDesc = ResUtils.getString(ResUtils.stringId("fv_error_3rd_dummy"));
        }
        return result;
    }

    static FaceVerifyResult fromResult(WbFaceVerifyResult result) {
        FaceVerifyResult holder = new FaceVerifyResult();
        if (result == null) {
            holder.success = false;
            holder.code = 422;
            holder.errorDesc = ResUtils.getString(ResUtils.stringId("fv_error_3rd_dummy"));
        } else {
            // A failed result goes down the error path, so its live rate and similarity are not
            // copied.
            if (!result.isSuccess()) {
                return fromError(result.getError());
            }

            holder.code = 200;
            holder.success = true;
            holder.liveRate = result.getLiveRate();
            holder.similarity = result.getSimilarity();
        }
        return holder;
    }

    public String getErrorSummary() {
        if (success) {
            return "OK";
        }
        // Joins the non-empty error fields with colons, so domain A, an empty code, desc B and an
        // empty reason give A:B.
        String[] parts = {errorDomain, errorCode, errorDesc, errorReason};
        StringBuilder builder = new StringBuilder();
        for (String p : parts) {
            if (TextUtils.isEmpty(p)) {
                continue;
            }
            if (builder.length() != 0) {
                builder.append(":");
            }
            builder.append(p);
        }
        return builder.toString();
    }

    public void markSuccess() {
        // Clears only errorDesc; the domain, code and reason strings keep their values.
        code = 200;
        success = true;
        errorDesc = "";
    }

    public boolean isSuccess() {
        return success;
    }

    public ChainedMap<String, String> toMap() {
        // code is left out of the map, and success is stored as the string true or false.
        return new ChainedMap<String, String>().with("isSuccess", String.valueOf(success))
                .with("liveRate", liveRate)
                .with("similarity", similarity)
                .with("errorDomain", errorDomain)
                .with("errorCode", errorCode)
                .with("errorDesc", errorDesc)
                .with("errorReason", errorReason);
    }

    @Override
    public String toString() {
        return "FvResult{" +
                "code=" + code +
                ", success=" + success +
                ", liveRate='" + liveRate + '\'' +
                ", similarity='" + similarity + '\'' +
                ", errorDomain='" + errorDomain + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorDesc='" + errorDesc + '\'' +
                ", errorReason='" + errorReason + '\'' +
                '}';
    }
}
