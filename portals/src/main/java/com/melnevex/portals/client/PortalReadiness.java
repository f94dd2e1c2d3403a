/*
 * Decides whether the client may start a trip through a doorway, by comparing the destination's
 * ready revision with the client's subscription id.
 */
package com.melnevex.portals.client;

/**
 * When the client may move through a doorway: only once the destination has said it is ready for
 * the view set the client currently subscribes to.
 */
public final class PortalReadiness {
    private PortalReadiness() {}

    /**
     * Whether a transfer may start. {@code readyRevision} is the destination's last ready revision,
     * -1 when it has none or is not resident; {@code subscription} is the client's current
     * subscription id, -1 before the first subscribe.
     */
    public static boolean transferAllowed(int readyRevision, int subscription) {
        // Both values must be set, so -1 on either side refuses the transfer. For example, ready 5
        // with subscription 3 is allowed, while ready 2 with subscription 3 waits for the
        // destination to catch up.
        return readyRevision >= 0 && subscription >= 0 && readyRevision >= subscription;
    }
}
