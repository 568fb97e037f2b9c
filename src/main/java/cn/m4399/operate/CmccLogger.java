/*
 * Debug logging to Logcat under tags prefixed "CMCC-SDK:", written only while debugEnabled is
 * true.
 */
package cn.m4399.operate;

import android.util.Log;

/**
 * <p>受开关控制的调试日志</p>
 */
public class CmccLogger {
    public static void error(String tag, String err) {
        // Appending "" turns a null message into the text "null".
        if (debugEnabled) Log.e(TAG + ":" + tag, err + "");
    }

    public static void debug(String tag, String err) {
        if (debugEnabled) Log.d(TAG + ":" + tag, err + "");
    }

    private static final CmccLogger INSTANCE = new CmccLogger();
    private static boolean debugEnabled = false;

    private static final String TAG = "CMCC-SDK";
}
