package com.melnevex.portals.space.traffic;

/**
 * The engine-free rules for player traffic in space, used by {@link SpaceTraffic}.
 */
public final class TrafficRule {

    /** The least tracking range for an entity that carries a player. */
    public static final int PLAYER_RANGE = 512;

    private TrafficRule() {}

    /**
     * Whether a height is at or above the world top.
     */
    public static boolean aboveBlocks(double y, int worldTop) {
        return y >= worldTop;
    }

    /**
     * In space: chunks are off, or the height is at or above the world top.
     */
    public static boolean inSpace(double y, int worldTop, boolean chunksOff) {
        // Having chunks off alone puts a player in space, even below the world top.
        return chunksOff || aboveBlocks(y, worldTop);
    }

    /**
     * The displacement of least size equal to {@code delta} modulo the tile width.
     */
    public static double nearest(double delta, int width) {
        // The floor picks the nearest whole number of widths. For example, a delta of 1990 with
        // width 2048 gives 1990 + 2048 * floor(0.5 - 0.97) = -58.
        return delta + width * Math.floor(0.5 - delta / width);
    }

    /** The squared distance to the nearest image across the wrap seam. */
    public static double distanceSquared(double dx, double dy, double dz, int widthX, int widthZ) {
        double projX = nearest(dx, widthX);
        double projZ = nearest(dz, widthZ);
        // Height does not wrap, so dy is used as it is.
        return projX * projX + dy * dy + projZ * projZ;
    }

    /**
     * The tracking range, raised to at least {@link #PLAYER_RANGE} for an entity that carries a player.
     */
    public static double range(int vanillaRange, boolean carriesPlayer) {
        // Ranges that are already above 512 are kept as they are, never lowered.
        return carriesPlayer ? Math.max(vanillaRange, PLAYER_RANGE) : (double) vanillaRange;
    }

    /**
     * Whether a displacement lies within the range.
     */
    public static boolean within(double dx, double dy, double dz, double range) {
        // Squared lengths are compared, so no square root is needed; a point exactly at the range
        // counts as within.
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    /** The same test, measured to the nearest image across the wrap seam. */
    public static boolean within(double dx, double dy, double dz, int widthX, int widthZ, double range) {
        return distanceSquared(dx, dy, dz, widthX, widthZ) <= range * range;
    }
}
