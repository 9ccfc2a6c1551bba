/*
 * Wraps a HashMap behind synchronized methods, so get, put and destroy called from different
 * threads all see one consistent map.
 */
package com.larvalabs.slidescreen.util;

import java.util.HashMap;

/**
 * A simple in-memory cache, for instance of downloaded images by URL, that can be handed to the
 * next activity instance across a configuration change.
 */
public class HashCache<K, V> {

    /**
     * Guarded by this instance's monitor. A null value stored by put reads back the same as a
     * missing key.
     */
    private HashMap<K, V> map = new HashMap<K, V>();

    /**
     * The cached value, or null when there is none.
     */
    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    /**
     * Drops every cached value.
     */
    public synchronized void destroy() {
        map.clear();
    }
}
