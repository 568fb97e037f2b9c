/* Stand-in for the face-verify SDK (com.tencent.cloud.huiyansdkface.*): the outcome of a face scan. */
package com.tencent.cloud.huiyansdkface.facelight.api.result;

public class WbFaceVerifyResult {
    private final boolean success;
    private final String liveRate;
    private final String similarity;
    private final WbFaceError error;

    private WbFaceVerifyResult(boolean success, String liveRate, String similarity, WbFaceError error) {
        this.success = success;
        this.liveRate = liveRate;
        this.similarity = similarity;
        this.error = error;
    }

    /**
     * A scan that found the live face of the person the order is for.
     */
    public static WbFaceVerifyResult passed(String liveRate, String similarity) {
        return new WbFaceVerifyResult(true, liveRate, similarity, null);
    }

    /**
     * A scan that ended with the error.
     */
    public static WbFaceVerifyResult failed(WbFaceError error) {
        return new WbFaceVerifyResult(false, "", "", error);
    }

    public boolean isSuccess() {
        return success;
    }

    public WbFaceError getError() {
        return error;
    }

    public String getLiveRate() {
        return liveRate;
    }

    public String getSimilarity() {
        return similarity;
    }

    @Override
    public String toString() {
        return "WbFaceVerifyResult{success=" + success + ", liveRate='" + liveRate
                + "', similarity='" + similarity + "', error=" + error + '}';
    }
}
