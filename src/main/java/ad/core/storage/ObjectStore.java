/*
 * Stores serializable objects as Base64 text in SharedPreferences. init keeps the application
 * context, and of opens a private preferences file by name. getObject decodes and deserializes one
 * entry, while Editor serializes values into a SharedPreferences editor whose changes take effect
 * on apply.
 */
package ad.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ad.util.Log2;

/**
 * Named stores of serializable objects, each kept in the shared preferences file of its name.
 */
public class ObjectStore {
    /**
     * This is static, so init must run before any call to of.
     */
    private static Context context;

    private final SharedPreferences prefs;

    private ObjectStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static void init(Context context) {
        ObjectStore.context = context.getApplicationContext();
    }

    public static ObjectStore of(String name) {
        if (context == null) {
            throw new IllegalStateException("ObjectStore.init has not been called");
        }
        return new ObjectStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * The object stored under the key, or the default when there is none or it can't be read back.
     */
    public Object getObject(String key, Object defaultValue) {
        String encoded = prefs.getString(key, null);
        if (encoded == null) {
            return defaultValue;
        }
        // Decoding mirrors putObject: Base64 with NO_WRAP, then a single readObject.
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            Log2.warn("ObjectStore", "unreadable entry " + key + ": " + e);
            return defaultValue;
        }
    }

    public Editor edit() {
        return new Editor(prefs.edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putObject(String key, Serializable value) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                // A value that cannot be written is thrown as an argument error naming the key,
                // and nothing is put for it.
                throw new IllegalArgumentException("not serializable: " + key, e);
            }
            // Nothing is saved until apply, and calls on one Editor can be chained.
            editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            return this;
        }

        public Editor clear() {
            editor.clear();
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
