package com.torvator.smpp.gate.util;

/**
 * Removing listener.
 *
 * @param <K> Cache key type.
 * @param <V> Cache value type.
 */
public interface CacheListener<K, V> {
    /**
     * Tells if the listener wants the holder object to be removed.
     *
     * @param key   The object key.
     * @param value The object value.
     * @return True if the object is allowed to be removed from cache.
     */
    public boolean beforeRemove(K key, V value);
}
