/*
 * Stores Serializable objects in Preferences, one entry per class. save writes their Java
 * serialization bytes as URL-safe, unwrapped Base64 under a key derived from the class name, and
 * load decodes them. load returns a fresh instance from Instantiator when nothing is stored or
 * reading fails.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import cn.m4399.operate.util.Instantiator;

public class ObjectStore {
    static private String prefKey(Class<?> clazz) {
        // For example, cn.m4399.operate.ObjectStore becomes cn_m4399_operate_ObjectStore.
        return clazz.getName().replaceAll("\\.", "_");
    }

    static public void save(Serializable obj) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.close();
            // The key comes from the runtime class, so a subclass instance is stored under the
            // subclass's key.
            final String key = prefKey(obj.getClass());
            final String SerializedBase64 = new String(Base64.encode(baos.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP));
            Preferences.getInstance().putString(key, SerializedBase64).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static public <T extends Serializable> T load(Class<T> clazz) {
        // Created before reading so every failure path, and an empty entry, return it.
        final T defaultValue = Instantiator.newInstance(clazz);
        try {
            final String key = prefKey(clazz);
            final String SerializedBase64 = Preferences.getInstance().getString(key, "");
            if (SerializedBase64 == null || SerializedBase64.length() == 0) {
                return defaultValue;
            }

            byte[] serialized = Base64.decode(SerializedBase64.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
            ObjectInputStream ois = new ObjectInputStream(bais);
            bais.close();
            ois.close();
            return clazz.cast(ois.readObject());
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
