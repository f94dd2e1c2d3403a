package com.melnevex.tech.machine.leach;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Load counts per key: each count climbs one pass at a time until it reaches
 * its batch size, and is then cleared.
 */
public final class LeachVat {
    /** Passes loaded so far, counted up; absent keys have none. */
    private final Map<String, Integer> loaded = new TreeMap<>();

    public int loaded(String reagent) {
        return loaded.getOrDefault(reagent, 0);
    }

    /** True when nothing is loaded yet for {@code reagent}. */
    public boolean startsBatch(String reagent) {
        return loaded(reagent) == 0;
    }

    /**
     * Whether one more pass brings {@code reagent} to {@code drain}, asked
     * without changing the count.
     */
    public boolean finishesBatch(String reagent, int drain) {
        // With drain 1 or below this is always true, since the count starts at 0.
        return loaded(reagent) + 1 >= drain;
    }

    /** Counts one pass; true when this pass completed the batch and the count was cleared. */
    public boolean add(String reagent, int drain) {
        int next = loaded(reagent) + 1;
        // A drain of 1 or less finishes on the first pass and never stores a count, so startsBatch
        // stays true.
        if (next >= drain) {
            loaded.remove(reagent);
            return true;
        }
        loaded.put(reagent, next);
        return false;
    }

    public void set(String reagent, int count) {
        // Zero or negative counts remove the key, so the map never holds a non-positive count.
        if (count <= 0) loaded.remove(reagent);
        else loaded.put(reagent, count);
    }

    /** Forgets every count. */
    public void clear() {
        loaded.clear();
    }

    /** A read-only view of the counts. */
    public Map<String, Integer> view() {
        // A live view: later changes to the vat show through it.
        return Collections.unmodifiableMap(loaded);
    }
}
