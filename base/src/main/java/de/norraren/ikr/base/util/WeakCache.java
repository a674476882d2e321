package de.norraren.ikr.base.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Cache that holds its values only weakly: a value stays as long as someone else still uses it, so
 * concurrent requests for one key share one instance, and unused values can be collected.
 */
public class WeakCache<K, V> {

    private final Map<K, WeakReference<V>> map = new HashMap<>();

    /**
     * Returns the cached value for the key, or creates it with the given function and caches it.
     */
    public synchronized V getOrCreate(K key, Function<K, V> creator) {
        WeakReference<V> ref = map.get(key);
        V value = ref != null ? ref.get() : null;
        if (value == null) {
            value = creator.apply(key);
            map.put(key, new WeakReference<>(value));
        }
        return value;
    }

    /**
     * Forgets all values, so the next request for each key creates a new one.
     */
    public synchronized void reinit() {
        map.clear();
    }

}
