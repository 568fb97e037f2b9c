/*
 * Keeps integer counts per key in the private SharedPreferences file "sdk_anti_module", with read,
 * add, overwrite and clear operations. When no application context is available, reads return 0
 * and writes do nothing, so callers cannot tell a missing store from a zero count. Writes use
 * apply, so they are stored asynchronously.
 */
package cn.m4399.operate.aga.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.util.AppContext;

final class AntiPrefs {

    /**
     * Returns null while AppContext has no context, and every caller checks for that.
     */
    private static SharedPreferences getPrefs() {
        Context context = AppContext.getContext();

        if (context == null) {
            return null;
        }

        return context.getSharedPreferences("sdk_anti_module",
                Context.MODE_PRIVATE);
    }

    static int readCount(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return 0;
        }

        return prefs.getInt(key, 0);
    }

    static void clearAll() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }

        prefs.edit()
                .clear()
                .apply();
    }

    /**
     * Treats a missing key as 0, so a stored 5 with append 3 writes 8.
     */
    static void addCount(String key, int append) {
        SharedPreferences prefs = getPrefs();

        if (prefs == null) {
            return;
        }

        int count = prefs.getInt(key, 0);

        count += append;

        prefs.edit()
                .putInt(key, count)
                .apply();
    }

    /**
     * Overwrites the value without reading it first; HeartbeatManager uses this to reset a uid's
     * count to 0.
     */
    static void putCount(String uid, int duration) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }

        prefs.edit()
                .putInt(uid, duration)
                .apply();
    }
}
