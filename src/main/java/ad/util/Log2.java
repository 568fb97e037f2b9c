/*
 * A static logger that always writes under the tag "AdSdk" and puts the caller's tag in brackets.
 * setDebug only records the wish, and init turns it into the threshold: VERBOSE in debug,
 * otherwise WARN. Info lines are therefore dropped until init runs in debug mode.
 */
package ad.util;

import android.util.Log;

/**
 * The ad SDK's log. Errors and warnings are always written; info only in debug mode, which
 * {@link #setDebug} asks for and {@link #init} applies.
 */
public final class Log2 {
    private static final String TAG = "AdSdk";

    private static boolean debug;
    private static int minLevel = Log.WARN;

    private Log2() {
    }

    public static void setDebug(boolean debug) {
        Log2.debug = debug;
    }

    public static void init() {
        minLevel = debug ? Log.VERBOSE : Log.WARN;
        info(TAG, "log level " + (debug ? "debug" : "warn"));
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    public static void e(String message) {
        error(TAG, message);
    }

    private static void write(int level, String tag, String message) {
        // Android's priorities rise from VERBOSE to ERROR, so at the default threshold only WARN
        // and ERROR get through.
        if (level >= minLevel) {
            Log.println(level, TAG, "[" + tag + "] " + message);
        }
    }
}
