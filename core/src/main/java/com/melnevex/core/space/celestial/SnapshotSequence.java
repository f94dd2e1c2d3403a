package com.melnevex.core.space.celestial;

public final class SnapshotSequence {
    private SnapshotSequence() {}

    /** True when the incoming snapshot has a higher sequence and does not go back in time. */
    public static boolean newer(SystemSnapshot current, SystemSnapshot incoming) {
        // An equal sequence is not newer; an equal epoch is allowed.
        return incoming.sequence() > current.sequence()
                && incoming.epochSeconds() >= current.epochSeconds();
    }
}
