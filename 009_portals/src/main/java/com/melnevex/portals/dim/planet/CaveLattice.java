package com.melnevex.portals.dim.planet;

/**
 * Cave noise fields sampled on a coarse corner lattice over a 16-block column
 * square: corners every 4 blocks in xz and every 8 blocks in y from y = -1536,
 * interpolated trilinearly in between. Lattice levels are built on first use and
 * cached, and {@code bounds()} gives the corner range of one lattice cell so a
 * caller can decide a whole cell without sampling every block.
 */
final class CaveLattice {

    static final int FIELDS = 4;
    /** The four fields: cavities, the two tunnel fields, halls. */
    static final int CHEESE = 0, TUNNEL_A = 1, TUNNEL_B = 2, HALL = 3;
    /** Blocks between lattice corners in xz and in y. */
    static final int CELL_XZ = 4, CELL_Y = 8;
    /** Number of lattice levels in y. */
    private static final int LEVELS = 385;
    /** Corners per side of a level. */
    private static final int N = 5;
    /**
     * Vertical scale per field: values above 1 squeeze features vertically, so
     * caves read wider than they are tall.
     */
    private static final double[] Y_SCALE = {1.8, 1.3, 1.3, 1.25};

    /**
     * The four cave noise fields, with salts derived from the seed; shared by
     * every lattice built from the same seed.
     */
    static final class Fields {
        private final PeriodicField[] fields = new PeriodicField[FIELDS];

        Fields(long seed, int wx, int wz) {
            fields[CHEESE] = new PeriodicField(salt(seed, 201), wx, wz, 64.0, 2, 0.5);
            fields[TUNNEL_A] = new PeriodicField(salt(seed, 202), wx, wz, 96.0, 2, 0.5);
            fields[TUNNEL_B] = new PeriodicField(salt(seed, 203), wx, wz, 96.0, 2, 0.5);
            fields[HALL] = new PeriodicField(salt(seed, 204), wx, wz, 160.0, 2, 0.5);
        }

        private static long salt(long seed, int field) {
            // The multiplier spreads the small field numbers far apart before mixing, so the four
            // salts differ widely.
            return PeriodicNoise.mix(seed + field * -7046029254386353131L);
        }

        double at(int field, int x, int y, int z) {
            return fields[field].at3(x, y * Y_SCALE[field], z);
        }
    }

    private final Fields fields;
    private final int minX;
    private final int minZ;

    /** Lazily built corner levels per field. */
    private final float[][][] levels = new float[FIELDS][LEVELS][];

    /** Count of corner samples evaluated so far. */
    long corners;

    /**
     * @param minX/minZ  block coordinates of the lattice's west/north corner.
     */
    CaveLattice(Fields fields, int minX, int minZ) {
        this.fields = fields;
        this.minX = minX;
        this.minZ = minZ;
    }

    /**
     * Corner values of one lattice level of a field, built on first use.
     */
    private float[] level(int field, int j) {
        float[] l = levels[field][j];
        if (l != null) return l;
        l = new float[N * N];
        // Level j lies at world y = -1536 + 8j; the last level, j = 384, lies at y = 1536.
        int y = -1536 + j * CELL_Y;
        for (int i = 0; i < N; i++) {
            for (int k = 0; k < N; k++) {
                // Each corner sits 4 blocks apart from the lattice's west/north corner, so the
                // five corners per side span 16 blocks: 0, 4, 8, 12, 16.
                l[i * N + k] = (float) fields.at(field, minX + i * CELL_XZ, y,
                        minZ + k * CELL_XZ);
            }
        }
        // Counts only newly built corners; a cached level returns above and adds nothing.
        corners += (long) N * N;
        return levels[field][j] = l;
    }

    /**
     * Trilinear sample at a lattice-local column and world y: bilinear in xz
     * within a level, blended linearly in y between levels.
     */
    double value(int field, int lx, int y, int lz) {
        // Lattice levels start at y = -1536, so dy is the height above the lowest level. Below
        // that, dy is negative and integer division rounds toward zero, not down.
        final int dy = y + 1536;
        // lx and lz must lie in [0, 15] so that i + 1 and k + 1 stay within the five corners per
        // side. For example, lx = 6 gives i = 1 and tx = 0.5.
        int i = lx / CELL_XZ, j = dy / CELL_Y, k = lz / CELL_XZ;
        double tx = (double) (lx - i * CELL_XZ) / CELL_XZ;
        double ty = (double) (dy - j * CELL_Y) / CELL_Y; // 0 exactly on a level
        double tz = (double) (lz - k * CELL_XZ) / CELL_XZ;
        float[] lo = level(field, j);
        // On a level, ty is 0, so the upper level has no weight and is not built. This keeps y =
        // 1536 from reading level 385, which is out of range.
        float[] hi = ty == 0.0 ? lo : level(field, j + 1);
        int o00 = i * N + k, o10 = (i + 1) * N + k, o01 = i * N + k + 1, o11 = (i + 1) * N + k + 1;
        double a = lo[o00] + (lo[o10] - lo[o00]) * tx;
        double b = lo[o01] + (lo[o11] - lo[o01]) * tx;
        double c = hi[o00] + (hi[o10] - hi[o00]) * tx;
        double d = hi[o01] + (hi[o11] - hi[o01]) * tx;
        double lower = a + (b - a) * tz, upper = c + (d - c) * tz;
        return lower + (upper - lower) * ty;
    }

    /**
     * Range of the value inside one lattice cell (4 × 4 columns × 8 blocks of y):
     * the min/max of its eight corners, which bounds the linear blend.
     */
    void bounds(int field, int i, int j, int k, double[] out) {
        // Always builds both levels j and j + 1, so j must be at most 383.
        float[] lo = level(field, j), hi = level(field, j + 1);
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (float[] l : new float[][]{lo, hi}) {
            for (int di = 0; di <= 1; di++)
                for (int dk = 0; dk <= 1; dk++) {
                    double v = l[(i + di) * N + k + dk];
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
        }
        out[0] = min;
        out[1] = max;
    }

    /** Smallest |field| on an interval — its sign can only flip over an interval
     *  that touches zero. */
    static double leastMagnitude(double min, double max) {
        // An interval that contains zero can hold a zero crossing, so 0 is returned. Otherwise the
        // endpoint nearer zero is the least magnitude; for example, [-3, -1] gives 1.
        return (min <= 0.0 && max >= 0.0) ? 0.0 : Math.min(Math.abs(min), Math.abs(max));
    }
}
