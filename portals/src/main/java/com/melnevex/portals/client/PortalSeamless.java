/*
 * Tracks crossing requests sent as seamless, keyed by sequence number, and tallies how many of
 * their results moved the player and how many did not. The state is static and unsynchronised, so
 * callers are expected to use it from one thread.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.crossing.CrossingResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Crossings the client sent as seamless: the world around the player is handed over without a
 * loading screen. Their results are consumed here instead of by the crossing predictor.
 */
public final class PortalSeamless {
    /**
     * Maps a request's sequence number to the tick it was sent; only the key is used when a result
     * comes back.
     */
    private static final Map<Integer, Long> pending = new HashMap<>();
    private static int completed;
    private static int rejected;

    private PortalSeamless() {}

    /** Marks a crossing request as seamless, so its result is taken here. */
    public static void expect(int sequence, long tick) {
        // A repeated sequence number replaces the earlier tick, so it still yields a single
        // pending entry.
        pending.put(sequence, tick);
    }

    /** Takes the result of a seamless crossing; false if the result belongs to another crossing. */
    public static boolean onResult(CrossingResult result) {
        // Removing the entry means a second result with the same sequence returns false and is
        // left for the crossing predictor.
        if (pending.remove(result.sequence()) == null) return false;
        if (result.transferred()) completed++;
        else rejected++;
        return true;
    }

    public static boolean pending() {
        return !pending.isEmpty();
    }

    public static String describe() {
        return "Seamless: pending=" + pending.size() + " completed=" + completed + " rejected=" + rejected + "\n";
    }

    public static void reset() {
        pending.clear();
        completed = 0;
        rejected = 0;
    }
}
