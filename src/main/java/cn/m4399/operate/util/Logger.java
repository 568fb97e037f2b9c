/*
 * Writes the SDK's messages to the Android log under one tag. Every level method and alias ends in
 * write. write drops messages below INFO unless AppContext is in debug mode, so verbose and debug
 * output appears only after init with debug on. INFO, WARN and ERROR are always written.
 */
package cn.m4399.operate.util;

import android.util.Log;

/**
 * The SDK's log, under one tag. A message is a format with its arguments, or a Throwable.
 */
public class Logger {
    private static final String TAG = "m4399_operate";

    public static boolean isEnabled() {
        return AppContext.isDebug();
    }

    public static boolean isDebugEnabled() {
        return isEnabled();
    }

    public static void verbose(Object format, Object... args) {
        write(Log.VERBOSE, format, args);
    }

    public static void trace(Object format, Object... args) {
        verbose(format, args);
    }

    public static void debug(Object format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    public static void debugFormat(Object format, Object... args) {
        debug(format, args);
    }

    public static void log(Object format, Object... args) {
        debug(format, args);
    }

    public static void logf(Object format, Object... args) {
        debug(format, args);
    }

    public static void printf(Object format, Object... args) {
        debug(format, args);
    }

    public static void print(Object format, Object... args) {
        debug(format, args);
    }

    public static void info(Object format, Object... args) {
        write(Log.INFO, format, args);
    }

    public static void i(Object format, Object... args) {
        info(format, args);
    }

    public static void note(Object format, Object... args) {
        info(format, args);
    }

    public static void notice(Object format, Object... args) {
        info(format, args);
    }

    public static void warn(Object format, Object... args) {
        write(Log.WARN, format, args);
    }

    public static void warning(Object format, Object... args) {
        warn(format, args);
    }

    public static void error(Object format, Object... args) {
        write(Log.ERROR, format, args);
    }

    private static void write(int priority, Object format, Object... args) {
        // isEnabled is false before AppContext.init, so early debug messages are dropped.
        if (priority < Log.INFO && !isEnabled()) {
            return;
        }
        String message;
        if (format instanceof Throwable) {
            // A Throwable is logged as its full stack trace, and any args are ignored.
            message = Log.getStackTraceString((Throwable) format);
        } else if (args == null || args.length == 0) {
            // Without args the text is not formatted, so a plain message containing "%" cannot
            // throw.
            message = String.valueOf(format);
        } else {
            try {
                message = String.format(String.valueOf(format), args);
            } catch (RuntimeException e) {
                // A bad format or mismatched args falls back to the raw format and the args. For
                // example, debug("%d", "x") logs "%d [x]".
                message = format + " " + java.util.Arrays.toString(args);
            }
        }
        Log.println(priority, TAG, message);
    }
}
