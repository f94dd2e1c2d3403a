package com.melnevex.adventure.species.frame;

/**
 * The Construct's frame arithmetic, kept apart so the numbers can be tested
 * without a world.
 */
public final class FrameMath {

    /** Share of a blow that trauma plating takes off a Construct, and wears by. */
    public static final float TRAUMA_SHARE = 0.25f;

    /** Atm the pressure hull adds to the dive limit. */
    public static final double HULL_ATM = 40;

    /** The drill arm breaks anything a pickaxe could, this much faster. */
    public static final float DRILL_SPEED = 6f;

    /** Exhaustion the drill costs. */
    public static final float DRILL_EXHAUSTION = 0.05f;

    /** Reach of a Construct's arc with a coil fitted, in blocks. */
    public static final double COIL_REACH = 12;

    /**
     * COIL_TARGETS is not used by the arithmetic in this class.
     */
    public static final int COIL_TARGETS = 7;

    public static final int DRILL_PACE = 2;

    /** How often, in ticks, a cell covers the core. */
    public static final int CELL_TICKS = 20;

    /** Fraction of a part's wear a Construct's own service restores. */
    public static final double SELF_SERVICE = 0.25;

    public static final float TUNED_WEAR_CHANCE = 0.5f;

    /** What a plated part lets through of a blow. */
    public static float plated(float damage) {
        // Negative damage is clamped to zero before the share is taken off, so the result is never
        // negative.
        return Math.max(0f, damage) * (1f - TRAUMA_SHARE);
    }

    /** What the plating's wear is: a quarter of the blow, never a free hit. */
    public static int plateWear(float damage) {
        if (damage <= 0f) {
            return 0;
        }
        // Any positive blow wears at least 1. For example, damage 1 gives round(0.25) = 0, raised
        // to 1.
        return Math.max(1, Math.round(damage * TRAUMA_SHARE));
    }

    /**
     * Shares {@code points} out between the core and the cell it feeds: the core
     * takes what it can hold and whatever is left goes to the cell, so a full
     * core never turns coal away while the cell has room. Anything neither can
     * hold is left out.
     *
     * @return {@code {forCore, forCell}}
     */
    public static int[] split(int points, int core, int full, int stored, int capacity) {
        // Clamping at zero guards against a core already above full or a negative points value.
        int toCore = Math.max(0, Math.min(points, full - core));
        int toCell = Math.max(0, Math.min(points - toCore, capacity - stored));
        return new int[] {toCore, toCell};
    }

    /** Wear a service restores: all of it for an Engineer, a quarter (rounded up) otherwise. */
    public static int restored(int max, boolean engineer) {
        // Rounding up means any part with max wear above zero gets at least one point back from
        // self-service.
        return engineer ? max : (int) Math.ceil(max * SELF_SERVICE);
    }

    /**
     * How many more blocks a drill cut may take: limited by the arm's wear left,
     * by the charge at eighty blocks a point above the first, and by {@code most}.
     *
     * @param firstPaid whether the broken block's wear is already paid
     */
    public static int drillBudget(int wearLeft, int charge, int most, boolean firstPaid) {
        // If the broken block is not yet paid, its point and one kept point both come out of the
        // wear left.
        int byWear = wearLeft - (firstPaid ? 1 : 2);
        // A charge of 1 or less buys nothing. For example, a charge of 3 gives 2 × 80 = 160
        // blocks.
        int byCharge = charge <= 1 ? 0 : (charge - 1) * 80;
        // The result is always between 0 and most; if most is below 0, Math.clamp throws.
        return Math.clamp(Math.min(byWear, byCharge), 0, most);
    }

    private FrameMath() {}
}
