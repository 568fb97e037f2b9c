/*
 * Builds the error texts from their parts. For example, formatErrorWithCode("Banner", 1, "no
 * fill") gives "Banner error 1: no fill", and throttledMessage(30000) gives a refusal naming 30000
 * ms.
 */
package ad.sdk.message;

/**
 * The texts of the errors that the ad SDK hands to the game's listeners.
 */
public final class AdMessages {

    private AdMessages() {
    }

    public static String throttledMessage(long intervalMillis) {
        return "Load refused: at most one load every " + intervalMillis + " ms for this ad position";
    }

    public static String formatError(String adType, String detail) {
        return adType + " error: " + detail;
    }

    public static String formatErrorWithCode(String adType, int code, String message) {
        return adType + " error " + code + ": " + message;
    }

    public static String missingSdkDetail(String className) {
        return "the ad network's SDK is missing (" + className + " not found)";
    }
}
