package com.melnevex.core.flight;

import java.util.Arrays;

/**
 * The rules that keep the cruising boost behind the loading world. Context
 * enters as primitives, so every rule is settled without a live world.
 *
 * <h3>Where a descent cap comes from</h3>
 *
 * <pre>
 * seconds = (1 - readiness) * chunks / GENERATION_RATE   // seconds until the area is ready
 * cap     = clearance / seconds                          // a descent the area can keep up with
 * </pre>
 *
 * <p>A descent cap is never below {@link #descentFloor()}, and an area that
 * is ready sets no cap at all.</p>
 *
 * <h3>The ground cap</h3>
 *
 * Along the ground the cap spreads the ready blocks ahead over
 * {@link #SECONDS_AHEAD}, never below {@link #groundFloor()}.
 */
public final class FlightGovernor {
    /** No cap. */
    public static final double NONE = Double.POSITIVE_INFINITY;
    /** Chunks a second an area is credited with settling. */
    public static final double GENERATION_RATE = 34.0;
    /** The slowest speed the floors hold a flight to, in metres a second. */
    public static final double FLOOR_METRES_PER_SECOND = 24.0;
    /** Seconds the ready ground ahead is spread over by the ground cap. */
    public static final double SECONDS_AHEAD = 2;
    /**
     * These two constants are not used in the code shown here.
     */
    public static final double CLIMB = 0.05;
    public static final double DESCENDING = 0.05;
    /** How long a cap is held, in ticks. */
    public static final int HOLD_TICKS = 40;
    /** The relative change a cap must make before it is told again. */
    public static final double TELL_STEP = 0.05;

    private FlightGovernor() {}

    /** The chunks in the square of this radius around a centre chunk. */
    public static int areaChunks(final int radius) {
        final int side = 2 * Math.max(0, radius) + 1;
        return side * side;
    }

    /** Seconds until the unready share of the area has settled at {@link #GENERATION_RATE}. */
    public static double secondsLeft(final double readiness, final int areaChunks) {
        // Readiness is clamped first, so a reading out of range never makes the result negative or
        // larger than the whole area.
        return (1 - Math.clamp(readiness, 0, 1)) * areaChunks / GENERATION_RATE;
    }

    /** The lowest descent cap, blocks a tick. */
    public static double descentFloor() {
        return FlightSpeed.blocksPerTick(FLOOR_METRES_PER_SECOND) / 0.37500000000000006;
    }

    /**
     * The descent cap, blocks a tick: the clearance below spread over the
     * seconds the area still needs, never below {@link #descentFloor()}; no
     * cap once the area is ready.
     */
    public static double descentCap(final double readiness, final double clearance, final int areaChunks) {
        // Written as not-less-than so that a NaN readiness also counts as ready and sets no cap.
        if (!(readiness < 1)) {
            return NONE;
        }
        final double seconds = secondsLeft(readiness, areaChunks);
        // This catches an area of zero chunks, which would otherwise divide clearance by zero.
        if (seconds <= 0) {
            return NONE;
        }
        // Example: a clearance of 600 blocks over 18.4 seconds is about 32.6 blocks a second,
        // before the conversion and the floor are applied.
        final double blocksPerSecond = Math.max(0, clearance) / seconds;
        return Math.max(descentFloor(), FlightSpeed.blocksPerTick(blocksPerSecond) / 0.37500000000000006);
    }

    /** The lowest ground cap, blocks a tick. */
    public static double groundFloor() {
        return FlightSpeed.blocksPerTick(FLOOR_METRES_PER_SECOND) / 1.1111111111111116;
    }

    /**
     * The ground cap, blocks a tick: the ready blocks ahead spread over
     * {@link #SECONDS_AHEAD}, never below {@link #groundFloor()}.
     */
    public static double groundCap(final double readyBlocks) {
        final double metresPerSecond = Math.max(0, readyBlocks) / SECONDS_AHEAD;
        return Math.max(groundFloor(), FlightSpeed.blocksPerTick(metresPerSecond) / 1.1111111111111116);
    }

    /**
     * The height, in blocks, over which the ground cap fades: twice the render
     * distance in chunks, kept between 4 and 48 chunks.
     */
    public static int verticalReach(final int renderDistance) {
        // Example: a render distance of 12 gives min(24, 48) × 16 = 384 blocks, and a distance of
        // 1 is raised to 2, giving 64.
        return Math.min(2 * Math.max(2, renderDistance), 48) * 16;
    }

    /**
     * How much the ground cap counts at this clearance: fully below three
     * quarters of the reach, not at all past it, smoothly between.
     */
    public static double groundWeight(final double clearance, final double reach) {
        return 1 - smoothstep(0.75 * reach, reach, clearance);
    }

    /**
     * Blends a cap toward {@code top} by {@code weight}, in log space: the full
     * cap at weight one. No cap when the weight is none or the cap is not
     * below {@code top}.
     */
    public static double weighted(final double cap, final double weight, final double top) {
        // The test is written so that a NaN cap also gives no cap.
        if (weight <= 0 || !(cap < top)) {
            return Double.POSITIVE_INFINITY;
        }
        if (weight >= 1) {
            return cap;
        }
        // This is a geometric mean: at weight 0.5 a cap of 4 with a top of 100 gives the square
        // root of 400, which is 20. A cap below 1 is read as 1 so the log stays defined.
        return Math.exp(weight * Math.log(Math.max(1, cap)) + (1 - weight) * Math.log(top));
    }

    /**
     * Blocks of loaded ground ahead along the direction, checked a chunk at a
     * time in three lanes a chunk apart, out to {@code radius} chunks.
     */
    public static double readyAhead(final double posX, final double posZ, final double dirX, final double dirZ,
                                    final int radius, final Chunks chunks) {
        final double length = Math.hypot(dirX, dirZ);
        final int reach = Math.max(1, radius);
        // With no horizontal direction, the full reach counts as ready.
        if (!(length > 1.0e-9)) {
            return reach * 16.0;
        }
        final double ux = dirX / length;
        final double uz = dirZ / length;
        for (int d = 0; d < reach; d++) {
            final double s = d * 16.0;
            for (int lane = -1; lane <= 1; lane++) {
                // The side lanes are a chunk to the left and to the right of the path, measured at
                // right angles to it.
                final double x = posX + ux * s - uz * lane * 16.0;
                final double z = posZ + uz * s + ux * lane * 16.0;
                if (!chunks.holds((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4)) {
                    // The ready distance stops half a chunk short of the first sample that is not
                    // loaded. If the very first sample fails, the result is 0.
                    return Math.max(0, s - 8.0);
                }
            }
        }
        return reach * 16.0;
    }

    /**
     * The speed actually flown: a descent faster than the cap is held to it,
     * at least a block a tick; a climb is never capped.
     */
    public static double flown(final double effective, final double cap, final boolean climbing) {
        return !climbing && cap < effective ? Math.max(1, cap) : effective;
    }

    /**
     * A step held to the largest step the cap allows, the cap taken as at
     * least one; with no cap the step stands, never below zero.
     */
    public static double cappedStep(final double step, final double cap) {
        // Comparing with NONE works because NONE is positive infinity, and an infinite cap means
        // no cap.
        if (step > 0 && cap != NONE) {
            return Math.min(step, FlightSpeed.maxStep(Math.max(1, cap)));
        }
        return Math.max(0, step);
    }

    /** A cap as told: eased down toward a lower one a little each tick, taken up in full at once. */
    public static double ease(final double last, final double wanted, final double flying) {
        if (wanted == Double.POSITIVE_INFINITY) {
            return Double.POSITIVE_INFINITY;
        }
        // On the first cap the easing starts from the current speed, or from the cap if that is
        // higher.
        final double from = last == Double.POSITIVE_INFINITY ? Math.max(wanted, flying) : last;
        // Each tick keeps 91% of the old cap, so the told cap only slides down toward the wanted
        // one, while a higher cap is taken in full at once.
        return wanted >= from ? wanted : Math.max(wanted, 0.91 * from + (1 - 0.91) * wanted);
    }

    /** A cap is told again only when it moves by more than {@link #TELL_STEP}, or to or from no cap. */
    public static boolean worthTelling(final double told, final double now) {
        if (told == now) {
            return false;
        }
        return told == Double.POSITIVE_INFINITY || now == Double.POSITIVE_INFINITY
                || Math.abs(now / told - 1) > TELL_STEP;
    }

    /**
     * The caps told over the last few ticks; a tick with nothing told yet
     * counts as no cap.
     */
    public static final class Held {
        private final double[] told;
        private int at;

        public Held(final int ticks) {
            told = new double[Math.max(1, ticks)];
            Arrays.fill(told, Double.POSITIVE_INFINITY);
        }

        /** Records this tick's cap in place of the oldest. */
        public void push(final double cap) {
            // The array is used as a ring buffer: at always points to the oldest slot.
            told[at] = cap;
            at = (at + 1) % told.length;
        }

        /** The highest cap in the span. */
        public double max() {
            // Starting at 0 works because caps are never negative, and any slot still unfilled is
            // infinity, which makes the maximum no cap.
            double max = 0;
            for (double t : told) {
                max = Math.max(max, t);
            }
            return max;
        }
    }

    static double smoothstep(final double from, final double to, final double at) {
        if (at <= from) {
            return 0;
        }
        if (at >= to) {
            return 1;
        }
        final double t = (at - from) / (to - from);
        // This is the cubic smoothstep, whose slope is zero at both ends.
        return t * t * (3 - 2 * t);
    }

    /** Whether the chunk at (cx, cz) is loaded. */
    @FunctionalInterface
    public interface Chunks {
        boolean holds(int cx, int cz);
    }
}
