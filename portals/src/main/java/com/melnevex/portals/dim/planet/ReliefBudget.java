package com.melnevex.portals.dim.planet;

/**
 * How much relief a world can afford for its size, so a small world gets gentler relief.
 *
 * <p>The factor is linear in {@code log2(size / 128)}: 0.5 at 128 chunks, 0.7 at 256 and 1.0
 * from 512 up. It never drops below 0.25.
 */
record ReliefBudget(double factor) {

    static ReliefBudget of(int sizeChunks) {
        // sizeChunks is floored at 1 so the log stays finite. Size 64 gives octaves -1 and a value
        // of 0.3; size 8 gives 0.5 + 0.2 times -4, which the floor below raises to 0.25.
        double octaves = Math.log(Math.max(1, sizeChunks) / 128.0) / Math.log(2.0);
        double value;
        if (octaves >= 2.0) value = 1.0;
        else if (octaves >= 1.0) value = 0.7 + 0.3 * (octaves - 1.0);
        else value = 0.5 + 0.2 * octaves;
        return new ReliefBudget(Math.max(0.25, value));
    }

    /** A magnitude scaled by the budget. */
    double scale(double value) {
        return value * factor;
    }
}
