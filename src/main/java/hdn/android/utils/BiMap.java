/*
 * Keeps two hash maps, key to value and value to key, and answers lookups in either direction. An
 * unknown key or value gives null.
 */
package hdn.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Map that can also be read from value to key.
 */
public class BiMap<K, V> {

    private final Map<K, V> forward = new HashMap<K, V>();
    private final Map<V, K> inverse = new HashMap<V, K>();

    public V get(K key) {
        return forward.get(key);
    }

    public K getKey(V value) {
        return inverse.get(value);
    }
}
