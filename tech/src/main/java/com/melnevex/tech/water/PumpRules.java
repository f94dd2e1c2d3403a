package com.melnevex.tech.water;

/**
 * The pump rules as plain numbers and functions: how far a pump reaches for water and how one
 * stroke moves it.
 *
 * <p>A pump follows the column below it through open cells for up to {@link #SUCTION_LIMIT} blocks;
 * the first water found is drawn, and the first solid cell stops the search.
 */
public final class PumpRules {

    /** The suction reach in blocks below the intake. */
    public static final int SUCTION_LIMIT = 7;

    /** Millibuckets lifted per stroke. */
    public static final int STROKE_MB = 125;

    /** The pitcher pump cylinder's whole capacity in millibuckets. */
    public static final int CYLINDER_MB = 250;

    /** Game ticks between strokes. */
    public static final int STROKE_TICKS = 4;

    /** Food exhaustion charged per stroke: the pump is work. */
    public static final float EXHAUSTION = 0.05f;

    private PumpRules() {}

    /** What a step down the column turned out to be. */
    public enum Probe {
        /** Water: the intake reaches it here. */
        WATER,
        /** Open (air or a pipe): keep looking further down. */
        OPEN,
        /** Solid or unreachable: the search ends here. */
        BLOCKED
    }

    /** The suction read: the depth of the water found, 0 when none; {@code stop} tells what ended the search. */
    public record Intake(int depth, Probe stop) {
        /** Whether water sits in range at all. */
        public boolean found() {
            // Depth starts at 1 for the cell under the pump, so 0 always means nothing was found.
            return depth > 0;
        }
    }

    /**
     * Walks down from the block under the pump while the column is open, to the suction limit. Water
     * found gives its depth; a blocked cell ends the search and is reported, so a pump explains itself
     * instead of stopping mutely.
     */
    public static Intake intake(java.util.function.IntFunction<Probe> below) {
        for (int d = 1; d <= SUCTION_LIMIT; d++) {
            Probe p = below.apply(d);
            if (p == Probe.WATER) return new Intake(d, Probe.WATER);
            // A blocked cell above water hides it, even if the water is within reach.
            if (p == Probe.BLOCKED) return new Intake(0, Probe.BLOCKED);
        }
        // The whole reach was open with no water in it.
        return new Intake(0, Probe.OPEN);
    }

    /** One stroke's outcome: what was lifted, what was released, what stays in the cylinder. */
    public record Stroke(int lifted, int released, int cylinder) {}

    /** The release side: takes up to the offered millibuckets and returns how many it took. */
    @FunctionalInterface
    public interface Spout {
        int accept(int max);
    }

    /**
     * One stroke: spout first to free room, lift a full {@link #STROKE_MB} only when it fits in the
     * cylinder, then spout again if anything was lifted. A {@code 0} from {@code draw} lifts nothing.
     */
    public static Stroke stroke(int cylinder, java.util.function.IntUnaryOperator draw, Spout spout) {
        // An out-of-range cylinder figure is clamped to 0..250 before use.
        int held = Math.clamp(cylinder, 0, CYLINDER_MB);
        int released = 0;
        // Spouting first frees room, so a full 250 mb cylinder can still take a new stroke once
        // 125 mb leaves.
        if (held > 0) {
            int out = Math.clamp(spout.accept(held), 0, held);
            held -= out;
            released += out;
        }
        int lifted = 0;
        // A stroke lifts only when a full 125 mb fits, e.g. 130 mb held leaves 120 room and
        // nothing is lifted.
        if (CYLINDER_MB - held >= STROKE_MB) {
            // A draw reporting more than 125, or less than 0, is clamped.
            lifted = Math.clamp(draw.applyAsInt(STROKE_MB), 0, STROKE_MB);
            held += lifted;
        }
        if (lifted > 0) {
            int out = Math.clamp(spout.accept(held), 0, held);
            held -= out;
            released += out;
        }
        return new Stroke(lifted, released, held);
    }
}
