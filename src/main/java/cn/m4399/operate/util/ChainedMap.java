/*
 * A HashMap with chainable put aliases, a formatted join of its entries, and a lookup with a
 * fallback.
 */
package cn.m4399.operate.util;

import java.util.HashMap;

/**
 * A HashMap that can be filled in one chained expression.
 */
public class ChainedMap<K, V> extends HashMap<K, V> {
    public ChainedMap<K, V> with(K key, V value) {
        put(key, value);
        return this;
    }

    public ChainedMap<K, V> add(K key, V value) {
        return with(key, value);
    }

    /**
     * Formats each entry with the format (key first, then value) and joins them with the
     * separator, e.g. {@code join("%s=%s", "&")} gives "a=1&b=2".
     */
    public String join(String format, String separator) {
        StringBuilder sb = new StringBuilder();
        // Entries come in HashMap order, not insertion order, so "a=1&b=2" may also come out as
        // "b=2&a=1".
        for (Entry<K, V> entry : entrySet()) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(String.format(format, entry.getKey(), entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * @return the value stored under the key, or fallback when there is none
     */
    public V getOrElse(K key, V fallback) {
        V value = get(key);
        // A key mapped to null also gives the fallback.
        return value == null ? fallback : value;
    }
}
