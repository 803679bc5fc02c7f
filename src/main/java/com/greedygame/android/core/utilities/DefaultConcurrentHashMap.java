package com.greedygame.android.core.utilities;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A ConcurrentHashMap wrapper which enables default values for object and performs null checks
 * when inserting and getting the values from the map.
 * <p>
 * Puts with a {@code null} key or value are ignored, and lookups with a {@code null} key
 * report no mapping.
 */
public class DefaultConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    /**
     * Returns the value to which this map associates with the key, if the key doesn't exist,
     * it will return the given default value.
     *
     * @param key the key whose associated value is to be returned.
     * @param defValue a default object to return.
     *
     * @return the value to which this map associates with the key.
     */
    public V get(Object key, V defValue) {
        // A null key returns defValue instead of reaching ConcurrentHashMap.get, which throws on
        // null. put never stores null values, so null from one get means the key is missing.
        V value = key == null ? null : get(key);
        return value != null ? value : defValue;
    }

    /**
     * Associates the specified value with the specified key in this map.
     *
     * <p>If either the key or the value is null, then it will not store
     * inside the map.</p>
     *
     * @param key the key with which the specified value is to be associated.
     * @param value the value to be associated with the specified key.
     *
     * @return the previous value associated with key (or {@code null} if there was no mapping for key
     * or nothing was stored).
     */
    @Override
    public V put(K key, V value) {
        // ConcurrentHashMap throws NullPointerException on a null key or value. Here the put is
        // skipped instead, and the null return looks the same as "no previous mapping".
        if (key == null || value == null) {
            return null;
        }

        return super.put(key, value);
    }

    /**
     * Returns true if this map contains a mapping for the specified
     * key. A {@code null} key always returns <tt>false</tt>.
     *
     * @param key key whose presence in this map is to be tested
     * @return <tt>true</tt> if this map contains a mapping for the specified
     * key
     */
    @Override
    public boolean containsKey(Object key) {
        // This guard is required because ConcurrentHashMap.containsKey(null) throws
        // NullPointerException.
        return key != null && super.containsKey(key);

    }
}
