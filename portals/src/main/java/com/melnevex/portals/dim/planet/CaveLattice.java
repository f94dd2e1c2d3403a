/*
 * Samples four periodic noise fields on a coarse grid for one chunk column, caches the corner
 * values, and interpolates them per block. Fields owns the four salted noise sources, and the
 * lattice holds one lazily filled array of corner levels per field. value and bounds both go
 * through level, which samples a corner level on first request, caches it and adds its size to the
 * corners counter.
 */
package com.melnevex.portals.dim.planet;

/**
 * Trilinearly interpolated cave noise for one 16 by 16 block column.
 *
 * <p>A {@code 5 x 5} grid of X/Z corners is sampled every four blocks; vertical corner levels are
 * sampled every eight blocks and computed lazily on first use.</p>
 */
final class CaveLattice {
    /**
     * 16 / 4 gives four cells across, hence five corners per axis.
     */
    static final int CELL_XZ = 4;
    static final int CELL_Y = 8;
    /**
     * Indices 0 to 3 select the noise fields in Fields. FIELDS is the field count and sizes the
     * levels array.
     */
    static final int CHEESE = 0, TUNNEL_A = 1, TUNNEL_B = 2, HALL = 3, FIELDS = 4;

    private static final int N = 5;

    private final Fields fields;
    private final int minX, minZ, minY;
    /**
     * Indexed as levels[field][j], where j is the vertical corner level. Each entry stays null
     * until level fills it with 25 values, laid out as i * 5 + k.
     */
    private final float[][][] levels;

    /**
     * Grows by 25 for every corner level sampled and is never reset, so it counts noise
     * evaluations.
     */
    long corners;

    static final class Fields {
        private final PeriodicField[] fields = new PeriodicField[4];
        /**
         * The y coordinate is scaled before sampling. For example, y = 100 is read at 180 in field
         * 0, so features vary faster vertically than horizontally.
         */
        private static final double[] Y_SCALE = {1.8, 1.3, 1.3, 1.25};

        Fields(long seed, int wx, int wz) {
            fields[0] = new PeriodicField(salt(seed, 201), wx, wz, 64, 2, 0.5);
            fields[1] = new PeriodicField(salt(seed, 202), wx, wz, 96, 2, 0.5);
            fields[2] = new PeriodicField(salt(seed, 203), wx, wz, 96, 2, 0.5);
            fields[3] = new PeriodicField(salt(seed, 204), wx, wz, 160, 2, 0.5);
        }

        /**
         * The int salt is promoted to long before the multiply, and the product wraps silently on
         * overflow.
         */
        private static long salt(long seed, int field) {
            return PeriodicNoise.mix(seed + field * -7046029254386353131L);
        }

        double at(int field, int x, int y, int z) {
            return fields[field].at3(x, y * Y_SCALE[field], z);
        }
    }

    CaveLattice(Fields fields, int minX, int minZ) {
        // The default covers y -1536 to 1535, which gives 3072 / 8 + 1 = 385 corner levels.
        this(fields, minX, minZ, -1536, 3072);
    }

    CaveLattice(Fields fields, int minX, int minZ, int minY, int height) {
        // Java's remainder keeps the sign, so a minY of -4 gives -4 and is rejected, while -1536
        // gives 0.
        if (minY % CELL_Y != 0 || height <= 0 || height % CELL_Y != 0) {
            throw new IllegalArgumentException("cave lattice requires whole vertical cells");
        }
        this.fields = fields;
        this.minX = minX;
        this.minZ = minZ;
        this.minY = minY;
        this.levels = new float[FIELDS][height / CELL_Y + 1][];
    }

    private float[] level(int field, int j) {
        float[] l = levels[field][j];
        if (l != null) return l;
        l = new float[N * N];
        int y = minY + j * CELL_Y;
        for (int i = 0; i < N; i++)
            for (int k = 0; k < N; k++)
                l[i * N + k] = (float) fields.at(field, minX + i * CELL_XZ, y, minZ + k * CELL_XZ);
        corners += N * N;
        levels[field][j] = l;
        return l;
    }

    /** Trilinear interpolation of a field at a local block position. */
    double value(int field, int lx, int y, int lz) {
        // Preconditions are lx and lz in 0..15 and y from minY to minY + height. For example, lx =
        // 6 with dy = 13 gives i = 1, tx = 0.5, j = 1 and ty = 0.625.
        int dy = y - minY;
        int i = lx / CELL_XZ, j = dy / CELL_Y, k = lz / CELL_XZ;
        double tx = (lx - i * CELL_XZ) / (double) CELL_XZ;
        double ty = (dy - j * CELL_Y) / (double) CELL_Y, tz = (lz - k * CELL_XZ) / (double) CELL_XZ;
        // When ty is zero, the lower level is reused. This also keeps the top boundary y = minY +
        // height from indexing level j + 1, which does not exist.
        float[] lo = level(field, j), hi = ty == 0.0 ? lo : level(field, j + 1);
        int o00 = i * N + k, o10 = (i + 1) * N + k, o01 = i * N + k + 1, o11 = (i + 1) * N + k + 1;
        // The result is interpolated along x first, then z, then y.
        double a = lo[o00] + (lo[o10] - lo[o00]) * tx, b = lo[o01] + (lo[o11] - lo[o01]) * tx;
        double c = hi[o00] + (hi[o10] - hi[o00]) * tx, d = hi[o01] + (hi[o11] - hi[o01]) * tx;
        double lower = a + (b - a) * tz, upper = c + (d - c) * tz;
        return lower + (upper - lower) * ty;
    }

    /** Out: the smallest and largest corner value of one four-by-eight-block cell. */
    void bounds(int field, int i, int j, int k, double[] out) {
        // Unlike value, level j + 1 is always loaded here, so j must be below the last level
        // index, and i and k must be in 0..3.
        float[] lo = level(field, j), hi = level(field, j + 1);
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (float[] l : new float[][]{lo, hi})
            for (int di = 0; di <= 1; di++)
                for (int dk = 0; dk <= 1; dk++) {
                    double v = l[(i + di) * N + k + dk];
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
        out[0] = min;
        out[1] = max;
    }

    /** Smallest magnitude within the range; zero when the range contains zero. */
    static double leastMagnitude(double min, double max) {
        // For example, (-0.2, 0.5) gives 0, (0.3, 0.7) gives 0.3 and (-0.7, -0.3) gives 0.3.
        return min <= 0 && max >= 0 ? 0 : Math.min(Math.abs(min), Math.abs(max));
    }
}
