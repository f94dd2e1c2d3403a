/*
 * Lists the vein shapes, each with its reach kind, default, minimum, base maximum, nudge step and
 * whether it offers a width of 3. VeinRules clamps a player's stored reach and width against
 * these, scaling the maximum by the reach trait.
 */
package com.melnevex.core.vein;

import java.util.Locale;

/**
 * The ways a vein can be taken: the whole connected vein, or a cut of a set length through whatever the
 * tool can dig.
 */
public enum VeinShape {
    /** Every connected block of the same vein, up to a count. */
    SHAPELESS(Reach.COUNT, 64, 2, 128, 4, false),
    /** A straight tunnel into the struck face, two tall or three by three. */
    TUNNEL(Reach.DISTANCE, 8, 2, 32, 1, true),
    /** A staircase leading down into the struck face. */
    STAIRS_DOWN(Reach.DISTANCE, 8, 2, 32, 1, false),
    /** A staircase leading up into the struck face. */
    STAIRS_UP(Reach.DISTANCE, 8, 2, 32, 1, false),
    /** A shaft straight down. */
    DOWN(Reach.DISTANCE, 8, 2, 32, 1, true),
    /** A shaft straight up. */
    UP(Reach.DISTANCE, 8, 2, 32, 1, true);

    /** What the shape's reach counts. */
    public enum Reach {
        /** The shape has no reach. */
        NONE,
        /** The most blocks taken, the struck one included. */
        COUNT,
        /** How far the cut runs, in blocks, the struck one included. */
        DISTANCE
    }

    public final Reach reach;
    public final int defaultReach;
    public final int minReach;
    /** The largest reach at a reach scale of 1. */
    private final int baseMaxReach;
    /** How much one nudge of the reach changes it. */
    public final int step;
    /** Whether the shape comes in widths 1 and 3. */
    public final boolean widths;

    VeinShape(Reach reach, int defaultReach, int minReach, int baseMaxReach, int step, boolean widths) {
        this.reach = reach;
        this.defaultReach = defaultReach;
        this.minReach = minReach;
        this.baseMaxReach = baseMaxReach;
        this.step = step;
        this.widths = widths;
    }

    public String id() {
        // STAIRS_DOWN becomes "stairs_down"; the root locale keeps the lowercasing the same in
        // every locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The largest reach a player with this reach scale may set; never below the smallest. */
    public int maxReach(double scale) {
        // TUNNEL at scale 0.5 gives round(16.0) = 16. At scale 0.01, round(0.32) = 0, which is
        // raised to the minimum of 2. SHAPELESS at scale 1.5 gives 192.
        return Math.max(minReach, (int) Math.round(baseMaxReach * scale));
    }

    public int clampReach(int value, double scale) {
        // Because maxReach never drops below minReach, the bounds never cross, so Math.clamp does
        // not throw here.
        return Math.clamp(value, minReach, maxReach(scale));
    }

    /** 1 or 3; always 1 for a shape without widths. */
    public int clampWidth(int value) {
        // Any value of 2 or more becomes 3 and anything lower becomes 1; for TUNNEL, 2 gives 3 and
        // 0 gives 1.
        return widths && value >= 2 ? 3 : 1;
    }
}
