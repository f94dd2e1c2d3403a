package com.melnevex.tech.water;

/**
 * The hydrometer's rules as plain numbers and functions: what one cell's water is worth in gauge
 * terms, and where the surface of a nearby water column lies.
 *
 * <p>The signal is what a comparator reads: 0 for no water, otherwise 1..15.
 */
public final class GaugeRules {

    /** Cells scanned above and below the eye for a body of water. */
    public static final int SCAN = 16;

    private GaugeRules() {}

    /** The gauge's redstone signal for a held mb figure: 0 empty, otherwise ceil(mb * 15 / 1000) clamped 1..15. */
    public static int signal(int mb) {
        if (mb <= 0) return 0;
        // Rounds up so any water reads at least 1, e.g. 1 mb gives 1 and 934 mb gives ceil(14.01)
        // = 15; figures above 1000 read as a full cell.
        return Math.clamp((int) Math.ceil(Math.min(mb, 1000) * 15.0 / 1000.0), 1, 15);
    }

    /** The gauge's reading at its eye: the raw mb in the eye's cell, the surface height and the depth below it. */
    public record Reading(int mb, double surfaceY, double depth) {
        /** The held water in eighths of a cell. */
        public int eighths() {
            // 125 mb is one eighth of a 1000 mb cell, and the division floors, so 249 mb is 1
            // eighth.
            return mb / 125;
        }

        /** The comparator signal (see {@link #signal}). */
        public int signal() {
            return GaugeRules.signal(mb);
        }

        /** True when a water surface was found near the eye. */
        public boolean wet() {
            return !Double.isNaN(surfaceY);
        }
    }

    /**
     * Reads the cell stack: {@code stored} maps a cell offset (0 = the eye, negative below, positive
     * above) to the mb held there; {@code y} is the eye's block. With water at the eye, the surface is the
     * top of the filled run standing on the eye's cell; with none, it is the first wet cell below. The
     * depth is the column from the surface down to its floor.
     */
    public static Reading read(int y, java.util.function.IntUnaryOperator stored) {
        // Negative figures from the callback are treated as dry.
        int mb = Math.max(0, stored.applyAsInt(0));
        int top = Integer.MIN_VALUE;
        if (mb <= 0) {
            // Dry at the eye: look for a surface below.
            for (int d = 1; d <= SCAN; d++) {
                if (stored.applyAsInt(-d) > 0) {
                    // Starts from the nearest wet cell below, so the surface sits at that cell's
                    // own fill level.
                    top = -d;
                    break;
                }
            }
        } else {
            //The topmost filled cell of the run standing on the eye's column.
            top = 0;
            while (top < SCAN && stored.applyAsInt(top) >= 1000 && stored.applyAsInt(top + 1) > 0) top++;
        }
        // No water within the scan gives a NaN surface and zero depth, which wet() reports as
        // false.
        if (top == Integer.MIN_VALUE) return new Reading(mb, Double.NaN, 0);
        // Surface is the top cell's base plus its fill fraction, e.g. eye at y=64 with top 2
        // holding 500 mb gives 66.5.
        double surface = y + top + stored.applyAsInt(top) / 1000.0;
        int bottom = top;
        while (bottom > top - 32 && stored.applyAsInt(bottom - 1) > 0) bottom--;
        return new Reading(mb, surface, surface - (y + bottom));
    }
}
