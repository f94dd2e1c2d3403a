package com.melnevex.portals.dim.planet;

import java.util.stream.IntStream;

/**
 * <b>Tall worlds: the regional climate.</b>
 *
 * <p>Two continuous fields on a coarse periodic grid, built from the ground
 * height:
 *
 * <ul>
 *   <li><b>Moisture</b> is carried along the prevailing wind. Over sea the
 *       air regains part of its missing moisture; over land it loses a
 *       little each step and more for every block it has to climb, so the
 *       lee of a range lies in its rain shadow.</li>
 *   <li><b>Windward</b> is the slope of the ground from one step upwind to
 *       here, positive where the air is forced to rise.</li>
 * </ul>
 *
 * <p>Both fields are blurred once and read back smoothly.
 */
final class TallClimate {

    /** Snow threshold, °C. */
    static final double SNOW_C = 0.0;

    /** Treeline temperature away from the poles, °C. */
    static final double TREELINE_C = 5.0;

    /** Treeline temperature at the poles, °C. */
    static final double BOREAL_TREELINE_C = -4.0;

    /** Air colder than this keeps dry ground frozen, °C. */
    static final double PERMAFROST_C = -2.0;

    /** Sea-ice threshold, °C. */
    static final double SEA_ICE_C = -1.0;

    /**
     * Rise, in blocks, over which climbing air keeps only 1/e of its
     * moisture; scaled by the planet's rainfall budget.
     */
    static final double RAIN_HEIGHT = 700.0;

    private static final int CELL = 64;
    /** Upwind steps each moisture march starts from. */
    private static final int STEPS = 24;
    /** Fraction of the missing moisture the air regains per step over sea. */
    private static final double SEA_RECOVERY = 0.22;
    /** Fraction of its moisture the air loses per step over land. */
    private static final double LAND_LOSS = 0.012;

    private final int wx, wz;
    private final int nx, nz;
    private final double sea;
    /** 0 parched .. 1 saturated, periodic on the coarse board. */
    private final PeriodicGrid moisture;
    /** Slope from upwind to here along the wind; negative on the leeward side. */
    private final PeriodicGrid windward;

    /**
     * @param wx    world span X
     * @param wz    world span Z
     * @param nx    coarse cells along X
     * @param nz    coarse cells along Z
     * @param ground the ground height per coarse cell
     * @param sea   sea level
     * @param budget this planet's rainfall scale, multiplying {@link #RAIN_HEIGHT}
     */
    TallClimate(int wx, int wz, int nx, int nz, float[] ground, int sea, double budget) {
        this.wx = wx;
        this.wz = wz;
        this.nx = nx;
        this.nz = nz;
        this.sea = sea;
        PeriodicGrid height = new PeriodicGrid(nx, nz, wx, wz, ground);
        float[] m = new float[nx * nz];
        float[] up = new float[nx * nz];
        double cellX = (double) wx / nx;
        double cellZ = (double) wz / nz;
        double step = Math.min(cellX, cellZ);
        double rainHeight = RAIN_HEIGHT * budget;

        // Rows are independent and each writes only its own cells of m and up, so they can run in
        // parallel.
        IntStream.range(0, nz).parallel().forEach(j -> {
            double z = (j + 0.5) * cellZ;
            boolean north = z < wz / 2.0;
            double[] w = wind(fromEquator(z, wz), north);
            double speed = Math.hypot(w[0], w[1]);
            // Near the latitudes where the wind vanishes the direction defaults to due east rather
            // than dividing by a near-zero speed.
            double dx = speed > 1e-6 ? w[0] / speed : 1.0;
            double dz = speed > 1e-6 ? w[1] / speed : 0.0;
            for (int i = 0; i < nx; i++) {
                double x = (i + 0.5) * cellX;
                // Each march starts from the same partial moisture, so a column with nothing but
                // land upwind ends below 0.8.
                double water = 0.8;
                // Surface of the last thing the air was over (sea included):
                // each block of rise off it condenses a little out.
                double last = Double.NaN;
                // Marches from STEPS steps upwind to the cell itself, k 0 being the cell, so the
                // order matters: sea recovery and land loss compound in wind order.
                for (int k = STEPS; k >= 0; k--) {
                    double sx = x - dx * step * k;
                    double sz = z - dz * step * k;
                    double h = height.at(sx, sz);
                    // Ground below sea level counts as sea and raises the reference surface to sea
                    // level, so the first land step is charged for its rise off the water.
                    if (h < sea) {
                        water += (1.0 - water) * SEA_RECOVERY;
                        last = sea;
                    } else {
                        // Only rises cost moisture; the first sample over land has no prior
                        // surface and pays only the flat loss.
                        if (!Double.isNaN(last)) {
                            // With rainHeight 700, a 350-block rise keeps exp(-0.5), about 61 % of
                            // the moisture.
                            water *= Math.exp(-Math.max(0.0, h - last) / rainHeight);
                        }
                        water *= 1.0 - LAND_LOSS;
                        last = h;
                    }
                }
                int c = j * nx + i;
                m[c] = (float) water;
                // Both ends are clamped to sea level, so slopes under water read as flat.
                double here = Math.max(sea, height.at(x, z));
                double before = Math.max(sea, height.at(x - dx * step, z - dz * step));
                up[c] = (float) ((here - before) / step);
            }
        });

        this.moisture = new PeriodicGrid(nx, nz, wx, wz, m);
        this.windward = new PeriodicGrid(nx, nz, wx, wz, up);
        // Blurred after the grids are built from the filled arrays; reads then go through
        // smoothAt.
        moisture.blur(0.7);
        windward.blur(0.7);
    }

    /** Coarse cells along an axis of span {@code w}: one per {@link #CELL} blocks, at least one. */
    static int cells(int w) {
        // A 1000-block span gives round(15.6) = 16 cells; anything under 32 blocks still gets one.
        return Math.max(1, (int) Math.round(w / (double) CELL));
    }

    /** 0 at the middle of the Z span (the equator) to 1 at its edges (the poles). */
    static double fromEquator(double z, int wz) {
        // floorMod wraps z into the span, so negative or out-of-span z gives the same latitude as
        // its periodic copy.
        double frac = Math.floorMod((long) Math.floor(z), wz) / (double) wz;
        return Math.abs(frac - 0.5) * 2.0;
    }

    /**
     * Prevailing wind at a latitude, {@code [x, z]}: the east component is
     * {@code -sin(3π·fromEquator)}, with a poleward part 0.4 times as strong.
     */
    static double[] wind(double fromEquator, boolean north) {
        // Three half-waves from equator to pole: the east component is 0 at the equator, at
        // fromEquator 1/3 and 2/3, and at the poles, and changes sign between them.
        double east = -Math.sin(3.0 * Math.PI * fromEquator);
        double poleward = 0.4 * east;
        // The poleward part flips sign between hemispheres because north lies towards lower z.
        return new double[] { east, north ? -poleward : poleward };
    }

    /** How much moisture the air still carries here, 0 .. 1. */
    double moisture(double x, double z) {
        return moisture.smoothAt(x, z);
    }

    /** Slope of the ground from one step upwind to here, along the prevailing wind. */
    double windward(double x, double z) {
        return windward.smoothAt(x, z);
    }

    /**
     * Orographic rain tendency: moisture above or below its typical value,
     * plus lift on windward slopes and drying on leeward ones, scaled by the
     * wind's strength.
     */
    double orographic(double x, double z) {
        // Hemisphere test matches the one in the constructor, using the wrapped z.
        double[] w = wind(fromEquator(z, wz), Math.floorMod((long) Math.floor(z), wz) < wz / 2.0);
        double strength = 0.25 + 0.75 * Math.min(1.0, Math.hypot(w[0], w[1]));
        double m = moisture(x, z);
        // Leeward slopes dry the air less than windward ones wet it.
        double lift = Math.clamp(windward(x, z) * 2.5, -1.0, 1.0);
        // 0.62 is the moisture treated as neutral; at m 0.62 on flat ground the result is zero.
        return strength * (0.7 * (m - 0.62)
                + (lift > 0.0 ? 1.2 * lift * Math.sqrt(m) : 0.5 * lift));
    }

    /**
     * The regional treeline temperature: {@link #TREELINE_C} up to 0.45 from
     * the equator, easing to {@link #BOREAL_TREELINE_C} by 0.75.
     */
    static double treelineC(double fromEquator) {
        double t = Math.clamp((fromEquator - 0.45) / 0.30, 0.0, 1.0);
        // Smoothstep: eases in and out, so at fromEquator 0.6 (t 0.5) the treeline is 0.5 °C.
        t = t * t * (3.0 - 2.0 * t);
        return TREELINE_C + (BOREAL_TREELINE_C - TREELINE_C) * t;
    }

    int cellsX() {
        return nx;
    }

    int cellsZ() {
        return nz;
    }
}
