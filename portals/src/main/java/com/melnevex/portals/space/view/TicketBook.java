package com.melnevex.portals.space.view;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts holders of each ticket, so a ticket is added to the sink once, by its first
 * holder, and removed once, when its last holder releases it.
 *
 * <p>The sink is a parameter so the accounting works without a server.
 */
public final class TicketBook<L, T> {

    /**
     * Where tickets are actually added and removed.
     */
    public interface Sink<L, T> {
        void add(L level, T type, long chunk, int radius);

        void remove(L level, T type, long chunk, int radius);
    }

    /**
     * Level and type are compared by identity, not by equals. hashCode uses identity hashes to
     * match.
     */
    private record Key(Object level, Object type, long chunk, int radius) {
        @Override
        public boolean equals(Object other) {
            // Two keys match only if they hold the same level and type objects. Equal but distinct
            // objects are separate tickets.
            return other instanceof Key k && k.level == level && k.type == type && k.chunk == chunk && k.radius == radius;
        }

        @Override
        public int hashCode() {
            return (System.identityHashCode(level) * 31 + System.identityHashCode(type)) * 31
                    + Long.hashCode(chunk) * 17 + radius;
        }
    }

    private final Map<Key, Integer> counts = new HashMap<>();
    private final Sink<L, T> sink;

    public TicketBook(Sink<L, T> sink) {
        this.sink = sink;
    }

    public void acquire(L level, T type, long chunk, int radius) {
        // merge returns the new count, so the sink is told only when the count goes from 0 to 1.
        if (counts.merge(new Key(level, type, chunk, radius), 1, Integer::sum) == 1) {
            sink.add(level, type, chunk, radius);
        }
    }

    public void release(L level, T type, long chunk, int radius) {
        Key key = new Key(level, type, chunk, radius);
        Integer count = counts.get(key);
        // Releasing a ticket that was never acquired, or was already fully released, is ignored.
        // The count never goes below zero.
        if (count == null) {
            return;
        }
        if (count > 1) {
            counts.put(key, count - 1);
        } else {
            // The entry is removed, not left at zero, so tickets() counts only held tickets.
            counts.remove(key);
            sink.remove(level, type, chunk, radius);
        }
    }

    /** How many holders the ticket has: zero when it is not held. */
    public int holds(L level, T type, long chunk, int radius) {
        return counts.getOrDefault(new Key(level, type, chunk, radius), 0);
    }

    public int tickets() {
        return counts.size();
    }

    /**
     * Forgets a level's tickets WITHOUT telling the sink, for a level that is no longer there.
     */
    public void forgetLevel(L level) {
        // The sink is not called, so any tickets it already added for the level stay with the
        // level.
        counts.keySet().removeIf(key -> key.level == level);
    }

    public void clear() {
        counts.clear();
    }
}
