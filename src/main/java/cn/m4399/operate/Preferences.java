/*
 * Reads and writes string and boolean settings in the app's default SharedPreferences, looked up
 * again through AppContext on every call, and hands out PrefStore wrappers for the default store
 * or a named one.
 */
package cn.m4399.operate;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.m4399.operate.util.AppContext;

/**
 * The SDK's settings in the app's default preferences; each write is applied at once.
 */
public class Preferences {

    /**
     * Fetched on each call rather than kept in a field, so every method sees the same default
     * store.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    public static PrefStore getInstance() {
        return PrefStore.wrap(prefs());
    }

    public static PrefStore of(String name) {
        return PrefStore.open(name);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /**
     * get and read are aliases of getString, and put is an alias of putString; all of them use the
     * same default store.
     */
    public static String get(String key, String defValue) {
        return getString(key, defValue);
    }

    public static String read(String key, String defValue) {
        return getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply() updates the in-memory values before it returns and writes to disk in the
        // background, so a read made right after sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static void put(String key, String value) {
        putString(key, value);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
