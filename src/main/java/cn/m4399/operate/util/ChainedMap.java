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
}
