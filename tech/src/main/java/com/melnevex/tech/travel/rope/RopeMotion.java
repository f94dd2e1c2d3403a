package com.melnevex.tech.travel.rope;

/**
 * Speed limits for moving on a rope, in blocks per tick.
 */
public final class RopeMotion {

    // Vanilla player gravity and drag per tick.
    public static final double GRAVITY = 0.08;
    public static final double DRAG = 0.98;

    public static final double RAPPEL_SPEED = 0.4;
    public static final double CLIMB_SPEED = 0.075;
    /**
     * Per tick, 0.1176 blocks is about 2.35 m/s.
     */
    public static final double LADDER_CLIMB_SPEED  = 0.11760000000000001;
    public static final double RAPPEL_DRIFT = 0.1;

    private RopeMotion() {}

    /**
     * Rappelling caps the descent at RAPPEL_SPEED. Otherwise the player does not sink
     * and climbs at most CLIMB_SPEED.
     */
    public static double vertical(final double vy, final boolean rappelling) {
        if (rappelling) {
            // Velocity is negative going down, so max caps the fall. For example, -0.6 becomes
            // -0.4.
            return Math.max(vy, -RAPPEL_SPEED);
        }
        // When not rappelling, any downward speed becomes 0, so the player hangs still.
        return vy < 0 ? 0 : Math.min(vy, CLIMB_SPEED);
    }

    /**
     * While rappelling, sideways speed is clamped to RAPPEL_DRIFT; values inside the
     * bound pass through unchanged.
     */
    public static double sideways(final double v, final boolean rappelling) {
        return rappelling ? Math.max(-RAPPEL_DRIFT, Math.min(RAPPEL_DRIFT, v)) : v;
    }

    /** Converts blocks per tick to metres per second. */
    public static double metresPerSecond(final double blocksPerTick) {
        // The game runs 20 ticks a second. For example, 0.4 blocks a tick is 8 m/s.
        return blocksPerTick * 20;
    }
}
