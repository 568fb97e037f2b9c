/*
 * Wraps one SharedPreferences file: open looks it up by name in the app context, and wrap takes
 * one that is already open. Reads return the stored value or the given default. Every put starts a
 * fresh editor, so nothing is saved until the caller applies or commits the editor it gets back.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.util.AppContext;

/**
 * One named preferences file. Writes return the editor; the caller applies or commits it.
 */
public class PrefStore {
    private final SharedPreferences prefs;

    private PrefStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PrefStore open(String name) {
        // MODE_PRIVATE makes the file readable only by this app.
        return new PrefStore(AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    static PrefStore wrap(SharedPreferences prefs) {
        return new PrefStore(prefs);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public SharedPreferences.Editor put(String key, String value) {
        // Each call makes a new editor, so separate puts must each be applied. To save several
        // values together, chain further puts on the returned editor.
        return prefs.edit().putString(key, value);
    }

    public SharedPreferences.Editor putString(String key, String value) {
        // Behaves exactly like put.
        return put(key, value);
    }

    public SharedPreferences.Editor putFloat(String key, float value) {
        return prefs.edit().putFloat(key, value);
    }
}
