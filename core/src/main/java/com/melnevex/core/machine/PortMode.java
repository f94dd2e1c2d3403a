/*
 * Each mode fixes two flags, read as fields, for whether a face accepts items and whether it gives
 * them out.
 */
package com.melnevex.core.machine;

/** What one face of a machine lets through: items in, items out, both, or nothing. Saved by ordinal. */
public enum PortMode {
    INPUT(true, false),
    OUTPUT(false, true),
    BOTH(true, true),
    OFF(false, false);

    /** Whether items may come in through a face in this mode. */
    public final boolean allowsInput;
    /** Whether items may be taken out through a face in this mode. */
    public final boolean allowsOutput;

    PortMode(boolean allowsInput, boolean allowsOutput) {
        this.allowsInput = allowsInput;
        this.allowsOutput = allowsOutput;
    }

    /**
     * Cached once, since values() returns a new array on each call.
     */
    private static final PortMode[] VALUES = values();

    /** The mode with this saved ordinal; an unknown id reads as OFF. */
    public static PortMode fromId(int id) {
        // Any id outside 0 to 3, such as -1 or 4, gives OFF rather than throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : OFF;
    }
}
