package com.melnevex.core.sight;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * What Sight remembers of a chunk section, per family, so looking again is cheap.
 *
 * <p>An entry lives 400 ticks; after that {@link #get} no longer returns it and {@link #prune}
 * drops it. A section can be forgotten at once with {@link #forget}.
 */
public final class SightIndex<K> {

    /** What is remembered of one family in one section, and the tick it was built. */
    public record Entry(char[] cells, long built) {
    }

    /** The most entries this cache holds; reaching it clears everything. */
    static final int MOST_ENTRIES = 40_000;

    /**
     * Section key, then family, then entry. The size is counted across all families, not across
     * sections.
     */
    private final Map<Long, Map<K, Entry>> sections = new HashMap<>();

    private int size;

    /** What is remembered of {@code family} in {@code section} at {@code now}, or null. */
    public @Nullable Entry get(long now, long section, K family) {
        Map<K, Entry> families = sections.get(section);
        Entry entry = families == null ? null : families.get(family);
        // An entry counts as alive for 400 ticks after it is built: built at 100, it is returned
        // up to tick 499 and not from tick 500.
        return entry != null && now - entry.built() < 400L ? entry : null;
    }

    /** Remembers {@code cells} for {@code family} in {@code section}, built at {@code now}. */
    public Entry put(long now, long section, K family, char[] cells) {
        // When the cache reaches its limit it drops everything rather than picking entries to
        // evict. The new entry is then the first one stored.
        if (size >= MOST_ENTRIES) {
            sections.clear();
            size = 0;
        }
        Entry entry = new Entry(cells, now);
        Map<K, Entry> families = sections.computeIfAbsent(section, s -> new HashMap<>());
        // Replacing a family's entry in the same section does not add to the count.
        if (families.put(family, entry) == null) {
            size++;
        }
        return entry;
    }

    /** Forgets every family's reading of {@code section}. */
    public void forget(long section) {
        Map<K, Entry> families = sections.remove(section);
        if (families != null) {
            // The count goes down by as many families as the section held.
            size -= families.size();
        }
    }

    /** Forgets every entry at or past its lifetime. */
    public void prune(long now) {
        Iterator<Map.Entry<Long, Map<K, Entry>>> sectionIt = sections.entrySet().iterator();
        while (sectionIt.hasNext()) {
            Map<K, Entry> families = sectionIt.next().getValue();
            Iterator<Entry> it = families.values().iterator();
            while (it.hasNext()) {
                // This uses the same 400-tick rule as get, so pruning only drops entries that get
                // already ignores.
                if (now - it.next().built() >= 400L) {
                    it.remove();
                    size--;
                }
            }
            // Empty sections are removed, so the outer map never keeps keys with nothing in them.
            if (families.isEmpty()) {
                sectionIt.remove();
            }
        }
    }

    /** Forgets everything. */
    public void clear() {
        sections.clear();
        size = 0;
    }

    /** How many entries are remembered. */
    public int size() {
        return size;
    }
}
