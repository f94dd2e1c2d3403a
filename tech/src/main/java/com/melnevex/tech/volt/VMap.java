/*
 * Backs Volt maps with LinkedHashMap so iteration follows insertion order. put is not overridden,
 * so the cap holds only where callers run checkGrow before putting.
 */
package com.melnevex.tech.volt;

import java.util.LinkedHashMap;

/** A Volt map: keys in insertion order, with a size cap. */
public final class VMap extends LinkedHashMap<Object, Object> {
    /** The most entries one map may hold. */
    public static final int MAX_ENTRIES = 65_536;

    public VMap() {
    }

    /** Puts and returns this map, for building maps in one expression. */
    public VMap with(Object key, Object value) {
        put(key, value);
        return this;
    }

    /** Refuses a new key once the map is full; an existing key may always be overwritten. */
    public void checkGrow(Object key) {
        // A map that already holds 65,536 entries still accepts an overwrite of one of its keys,
        // because that does not make it grow.
        if (size() >= MAX_ENTRIES && !containsKey(key)) {
            throw new VoltException("map is too large (limit " + MAX_ENTRIES + " entries)", 0);
        }
    }
}
