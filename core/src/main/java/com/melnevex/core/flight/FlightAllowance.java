package com.melnevex.core.flight;

/**
 * Whether a move covering several packets and ticks stays within a per-tick grant.
 */
public final class FlightAllowance {
    private FlightAllowance() {}

    /** Most ticks one move is credited for. */
    public static final int MAX_TICKS = 40;

    /** Factor applied to the credited distance. */
    public static final double SLACK = 1.25;

    /** Blocks added to every non-zero allowance. */
    public static final double MARGIN = 4.0;

    /**
     * Ticks to credit a move: its packets plus the ticks since the last accepted move, less one,
     * capped at {@link #MAX_TICKS}.
     */
    public static int ticks(final int packets, final int ticksSinceAccepted) {
        // The sum is taken as a long to avoid int overflow. For example, 1 packet after 5 ticks
        // gives 1 + 4 = 5 ticks; zero or negative inputs still give at least 1.
        final long ticks = (long) Math.max(1, packets) + Math.max(0, ticksSinceAccepted - 1);
        return (int) Math.min(MAX_TICKS, ticks);
    }

    /** The most one move may cover. Zero when nothing is granted. */
    public static double allowed(final double blocksPerTick, final int packets, final int ticksSinceAccepted) {
        // Written as a negated comparison so NaN also gives zero.
        if (!(blocksPerTick > 0.0)) return 0.0;
        // For example, 2 blocks per tick over 5 ticks allows 2 * 5 * 1.25 + 4 = 16.5 blocks.
        return blocksPerTick * ticks(packets, ticksSinceAccepted) * SLACK + MARGIN;
    }

    public static boolean fits(double distance, final double blocksPerTick, final int packets, final int ticksSinceAccepted) {
        return blocksPerTick > 0.0 && distance <= allowed(blocksPerTick, packets, ticksSinceAccepted);
    }

    /**
     * Moves a grant towards its target: up to it at once, down towards it gradually.
     */
    public static double envelope(final double last, final double target) {
        final double settle = 0.91;
        final double t = Math.max(0.0, target);
        // A rise is taken at once. A fall keeps 91% of the old value each tick, so 10 towards 0
        // goes to 9.1, then 8.28, and so on.
        return Math.max(t, settle * Math.max(0.0, last) + (1 - settle) * t);
    }
}
