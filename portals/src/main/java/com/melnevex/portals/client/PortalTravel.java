/*
 * Notes the doorway trip the server has announced, until the client reports arrival, along with
 * whether the destination world was already ready when the notice came. The state is one static
 * field; a new notice replaces any trip still held.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.net.PortalTravelBeginPayload;

import org.jspecify.annotations.Nullable;

/**
 * A move through a doorway the server has started. The client notes it so the next dimension
 * change is known to be a doorway trip, and whether the destination snapshot was already held.
 */
public final class PortalTravel {
    /** One trip: the server's notice and whether the destination was ready when it came. */
    public record Trip(PortalTravelBeginPayload notice, boolean snapshotHeld, long startedAt) {}

    private static @Nullable Trip current;

    private PortalTravel() {}

    public static void begin(PortalTravelBeginPayload payload) {
        // Stays false when there is no portal client or the destination has no remote world yet.
        boolean held = false;
        PortalClient client = PortalClient.instanceOrNull();
        if (client != null) {
            PortalWorldRuntime.Context ctx = PortalClient.runtime().get(payload.dimension());
            // A held snapshot means the client's ready revision has reached the one the server
            // names. For example, ready 4 against snapshot 4 counts as held, and 3 does not; a
            // context still at -1 never counts.
            held = ctx != null && ctx.readyRevision >= payload.snapshotRevision();
        }
        // A nanoTime reading only gives elapsed time when compared with a later reading, not a
        // wall-clock time.
        current = new Trip(payload, held, System.nanoTime());
    }

    public static @Nullable Trip current() {
        return current;
    }

    /** Ends the trip once the player stands in its dimension. */
    public static void arrived() {
        current = null;
    }
}
