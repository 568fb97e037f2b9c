/*
 * Null and blank checks for text, built on TextUtils.isEmpty and String.trim.
 */
package cn.m4399.operate.util;

import android.text.TextUtils;

public class StringUtils {
    /**
     * @return true when every one of the strings is neither null nor empty
     */
    public static boolean isNotEmpty(CharSequence... values) {
        // With no arguments the loop never runs and the result is true. A null array throws
        // NullPointerException.
        for (CharSequence value : values) {
            if (TextUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean notEmpty(CharSequence... values) {
        return isNotEmpty(values);
    }

    /**
     * @return true for a string with more than white space in it
     */
    public static boolean isValid(CharSequence value) {
        // trim removes characters up to U+0020, so "  " gives false and " a " gives true.
        return value != null && value.toString().trim().length() > 0;
    }
}
