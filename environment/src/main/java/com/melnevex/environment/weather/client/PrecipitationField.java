/*
 * Holds one frame's precipitation over a square around the camera. fill samples a coarse grid
 * every STEP blocks and blends it bilinearly into a per-column array, and at reads that array back
 * by world coordinates. The static helpers turn an amount into streak opacity and streak share,
 * and give per-column noise that stays stable from frame to frame.
 */
package com.melnevex.environment.weather.client;

/**
 * How hard it falls on each column of the square around the camera, sampled once a frame from
 * the client weather, plus the per-column hashes that thin and jitter the drawn streaks.
 */
final class PrecipitationField {

    /** Precipitation at a block column. */
    @FunctionalInterface
    interface Sampler {
        float at(int x, int z);
    }

    /** Columns sampled apart; those between are blended, which keeps a frame cheap. */
    private static final int STEP = 4;

    /**
     * Reused from frame to frame, grown when needed and never shrunk; every read goes through
     * size, so any stale values past size*size are ignored.
     */
    private float[] values = new float[0];
    private int x0, z0, size;
    private float max;

    /** Samples the square of {@code radius} around (cx, cz). */
    void fill(Sampler sampler, int cx, int cz, int radius) {
        x0 = cx - radius;
        z0 = cz - radius;
        size = 2 * radius + 1;
        if (values.length < size * size) values = new float[size * size];
        // The grid has one coarse point more than the last step needs, so the blend always has a
        // right and a lower neighbour. For radius 10, size is 21 and coarse is 7, covering offsets
        // 0 to 24, and the last column x=20 uses i=5 and i+1=6.
        int coarse = (size - 1) / STEP + 2;
        float[] grid = new float[coarse * coarse];
        for (int j = 0; j < coarse; j++) {
            for (int i = 0; i < coarse; i++) {
                grid[j * coarse + i] = sampler.at(x0 + i * STEP, z0 + j * STEP);
            }
        }
        max = 0;
        for (int z = 0; z < size; z++) {
            int j = z / STEP;
            // tz and tx run through 0, 0.25, 0.5 and 0.75 between two coarse points.
            float tz = (z % STEP) / (float) STEP;
            for (int x = 0; x < size; x++) {
                int i = x / STEP;
                float tx = (x % STEP) / (float) STEP;
                float a = grid[j * coarse + i], b = grid[j * coarse + i + 1];
                float c = grid[(j + 1) * coarse + i], d = grid[(j + 1) * coarse + i + 1];
                float top = a + (b - a) * tx;
                float v = top + (c + (d - c) * tx - top) * tz;
                values[z * size + x] = v;
                max = Math.max(max, v);
            }
        }
    }

    /** The strongest precipitation in the square. */
    float max() {
        return max;
    }

    /** Precipitation at a column of the square; 0 outside it. */
    float at(int x, int z) {
        int i = x - x0, j = z - z0;
        if (i < 0 || j < 0 || i >= size || j >= size) return 0;
        return values[j * size + i];
    }

    /** Streak opacity for a precipitation: nothing below a trace, full at heavy rain. */
    static float alpha(float p) {
        // Example: p=0.05 gives 0, p=0.275 gives 0.5, and p=0.5 or more gives 1.
        return Math.clamp((p - 0.05F) / 0.45F, 0.0F, 1.0F);
    }

    /** The share of columns that carry a streak: heavier falls fill more of them. */
    static float keep(float p) {
        // Even a trace keeps a quarter of the columns: p=0 gives 0.25 and p=1 gives all of them.
        return Math.clamp(0.25F + 0.75F * p, 0.0F, 1.0F);
    }

    /** A stable value in [0, 1) for a column and salt. */
    static float hash01(int x, int z, int salt) {
        int h = x * 0x27D4EB2D ^ z * 0x165667B1 ^ salt * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // Takes the top 24 bits of the mixed hash and divides them by 2^24, so the result is
        // always below 1.
        return (h >>> 8) / (float) (1 << 24);
    }

    /** How much a column's snow drifts sideways, -1..1. */
    static float wander(int x, int z) {
        return hash01(x, z, 4) * 2.0F - 1.0F;
    }
}
