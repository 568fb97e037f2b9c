/*
 * Formats millisecond timestamps as text with a given pattern in the device locale and time zone.
 */
package cn.m4399.operate.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text.
 */
public class DateUtils {
    /**
     * @param millis  the time, in milliseconds since 1970
     * @param pattern a {@link SimpleDateFormat} pattern, e.g. "yyyy-MM-dd HH:mm:ss"
     * @return the time in the device's time zone
     */
    public static String format(long millis, String pattern) {
        // A new SimpleDateFormat is made on every call because one instance is not safe to share
        // between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
