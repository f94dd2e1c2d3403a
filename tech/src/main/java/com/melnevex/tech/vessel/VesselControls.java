/*
 * Packs the six pilot keys into the low six bits of an int and back, and reduces each pair of
 * opposing keys to a signed axis.
 */
package com.melnevex.tech.vessel;

/**
 * The driving keys a pilot holds: forward, back, left, right, jump (brake or
 * lift) and sprint. Sent to the server packed into bits.
 */
public record VesselControls(boolean forward, boolean back, boolean left, boolean right, boolean jump,
                             boolean sprint) {
    public static final VesselControls NONE = new VesselControls(false, false, false, false, false, false);

    /** The keys from {@link #bits()}. */
    public static VesselControls of(int bits) {
        // The bit order is forward 1, back 2, left 4, right 8, jump 16 and sprint 32; for example,
        // 33 is forward with sprint, and higher bits are ignored.
        return new VesselControls((bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0, (bits & 8) != 0,
                (bits & 16) != 0, (bits & 32) != 0);
    }

    public int bits() {
        return (forward ? 1 : 0) | (back ? 2 : 0) | (left ? 4 : 0) | (right ? 8 : 0) | (jump ? 16 : 0)
                | (sprint ? 32 : 0);
    }

    /** -1 turning left, 1 right, 0 neither (or both). */
    public int turn() {
        return (right ? 1 : 0) - (left ? 1 : 0);
    }

    /** -1 back, 1 forward, 0 neither (or both). */
    public int thrust() {
        return (forward ? 1 : 0) - (back ? 1 : 0);
    }
}
