/*
 * Bounded least-recently-used memo map: get returns the stored value for a key or builds one with
 * the factory, evicting the least recently used entry once the limit is reached. Every method
 * locks the instance, so the factory also runs under that lock.
 */
package com.melnevex.core.client.surface;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class SurfacePartCache<K, V> {
    private final int limit;
    private final Map<K, V> parts = new LinkedHashMap<>(64, 0.75F, true);

    public SurfacePartCache(int limit) {
        if (limit < 1) throw new IllegalArgumentException("Cache needs positive capacity");
        this.limit = limit;
    }

    public synchronized V get(K key, Function<K, V> factory) {
        V existing = parts.get(key);
        // A null stored value reads as absent, so a factory returning null is called again on
        // every lookup.
        if (existing != null) return existing;

        V created = factory.apply(key);
        // Access-ordered map: the first key is the least recently used.
        if (parts.size() >= limit) parts.remove(parts.keySet().iterator().next());
        parts.put(key, created);
        return created;
    }

    public synchronized int size() { return parts.size(); }

    public synchronized void clear() { parts.clear(); }
}
