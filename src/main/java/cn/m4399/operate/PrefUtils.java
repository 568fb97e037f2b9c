/*
 * Reads values from the app's default SharedPreferences, reached through the app-wide context from
 * AppContext, and falls back to the caller's default.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefUtils {
    public static int getIntPref(String key, int def) {
        SharedPreferences prefs = getDefaultPrefs();
        if (prefs != null) {
            return prefs.getInt(key, def);
        } else {
            return def;
        }
    }

    public static String getStringPref(String key, String def) {
        SharedPreferences prefs = getDefaultPrefs();
        String value = def;
        if (prefs != null) {
            value = prefs.getString(key, def);
            // A stored empty string counts as missing: with "" stored and def "x", the result is
            // "x".
            if (TextUtils.isEmpty(value)) {
                value = def;
            }
        }
        return value;
    }

    private static SharedPreferences getDefaultPrefs() {
        SharedPreferences prefs = null;
        Context ctx = cn.m4399.operate.util.AppContext.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs;
    }
}
