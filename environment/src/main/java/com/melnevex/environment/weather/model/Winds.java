package com.melnevex.environment.weather.model;

/**
 * The large-scale winds of a dimension: latitude belts, or a single seeded
 * current whose heading swings slowly when there are no belts. The same
 * field steers the weather systems and, scaled up, is the surface wind.
 */
public record Winds(int width, int depth, boolean belts,
                    /** Base heading of the single current, radians. */
                    float heading,
                    /** Two slow swings of the heading: amplitude, period in
                     *  ticks, phase. */
                    float swing1, int period1, float phase1,
                    float swing2, int period2, float phase2) {

    /** Game ticks per second. */
    public static final double TICKS_PER_SECOND = 20;

    /** Steering amplitude in the trade belt. */
    public static final double TRADES = 0.26;
    /** Steering amplitude in the westerlies. */
    public static final double WESTERLIES = 0.36;
    /** Steering amplitude in the polar easterlies. */
    public static final double POLAR = 0.30;

    /** Drift through the calm belts, where the belt wind fades. */
    public static final double CALM_DRIFT = 0.14;

    /** Steering speed of the single current on worlds without belts. */
    public static final double ONE_WIND = 0.3;

    /** Surface wind per unit of steering speed is TICKS_PER_SECOND / BREEZE. */
    private static final double BREEZE = 1.2;

    /** Seeded winds for a dimension. */
    public static Winds of(long seed, int width, int depth, boolean belts) {
        return new Winds(width, depth, belts,
            (float) (Math.PI * 2 * Seeded.unit(Seeded.hash(seed, 101))),
            (float) (0.35 + 0.35 * Seeded.unit(Seeded.hash(seed, 102))),
            60_000 + (int) (40_000 * Seeded.unit(Seeded.hash(seed, 103))),
            (float) (Math.PI * 2 * Seeded.unit(Seeded.hash(seed, 104))),
            (float) (0.15 + 0.15 * Seeded.unit(Seeded.hash(seed, 105))),
            14_000 + (int) (8_000 * Seeded.unit(Seeded.hash(seed, 106))),
            (float) (Math.PI * 2 * Seeded.unit(Seeded.hash(seed, 107))));
    }

    /** 0 at the equator (mid-depth), 1 at either edge of the world. */
    public double fromEquator(double z) {
        // For example, z = depth/4 gives |0.25 - 0.5|·2 = 0.5.
        return Math.abs(Periodic.wrap(z, depth) / depth - 0.5) * 2.0;
    }

    /** North is the lower-z half. */
    public boolean north(double z) { return Periodic.wrap(z, depth) < depth * 0.5; }

    /** The z row at a distance from the equator in the given hemisphere. */
    public double row(double fromEquator, boolean north) {
        double half = depth / 2.0;
        return Periodic.wrap(north ? half - fromEquator * half : half + fromEquator * half, depth);
    }

    /** Belt pattern at a distance from the equator: the zonal component,
     *  then a z component of 0.4 of it, turned by hemisphere. */
    public static void belt(double fromEquator, boolean north, double[] out) {
        // sin(3πf) changes sign at f = 1/3 and 2/3, which gives three belts: trades, westerlies
        // and polar easterlies.
        double e = -Math.sin(3 * Math.PI * fromEquator);
        double p = 0.4 * e;
        out[0] = e;
        out[1] = north ? -p : p;
    }

    /** Heading of the single current at a clock: base plus two swings. */
    public double heading(long clock) {
        return heading
            + swing1 * Math.sin(Math.PI * 2 * clock / period1 + phase1)
            + swing2 * Math.sin(Math.PI * 2 * clock / period2 + phase2);
    }

    /** Steering velocity (blocks/tick) at z into {@code out}. */
    public void steering(double z, long clock, double[] out) {
        if (!belts) {
            double h = heading(clock);
            // Without belts the current has the same speed at every z. Only its heading changes,
            // with the clock.
            out[0] = ONE_WIND * Math.cos(h) / TICKS_PER_SECOND;
            out[1] = ONE_WIND * Math.sin(h) / TICKS_PER_SECOND;
            return;
        }
        double f = fromEquator(z);
        belt(f, north(z), out);
        double e = out[0];
        double s = out[1];
        // The amplitude blends from 0.26 to 0.36 across f 0.25 to 0.42, then down to 0.30 across f
        // 0.6 to 0.75.
        double amp = TRADES + (WESTERLIES - TRADES) * Periodic.smoothstep(0.25, 0.42, f)
            - (WESTERLIES - POLAR) * Periodic.smoothstep(0.6, 0.75, f);
        // Where the belt wind fades, a weak drift keeps things moving.
        double calm = -CALM_DRIFT * Math.cos(1.5 * Math.PI * f) * (1 - Math.abs(e));
        out[0] = (amp * e + calm) / TICKS_PER_SECOND;
        // The z component is halved again here, on top of the 0.4 inside belt().
        out[1] = amp * 0.5 * s / TICKS_PER_SECOND;
    }

    /** Large-scale surface wind at z: the steering velocity scaled up. */
    public void surface(double z, long clock, double[] out) {
        steering(z, clock, out);
        // k = 20 / 1.2 ≈ 16.7. A steering speed of 0.3/20 blocks per tick becomes a surface wind
        // of 0.25.
        double k = TICKS_PER_SECOND / BREEZE;
        out[0] *= k;
        out[1] *= k;
    }

    /** Convection potential at z from the belts; 1 without belts. */
    public double convection(double z) {
        if (!belts) return 1;
        return convectionAt(fromEquator(z));
    }

    /** {@link #convection(double)} with the latitude shifted by
     *  {@code shiftDeg} degrees; the shift tapers off between 30° and 60°. */
    public double convection(double z, double shiftDeg) {
        if (!belts) return 1;
        if (shiftDeg == 0) return convection(z);
        // Latitude is +90 at z = 0, which is north, and -90 at z = depth.
        double latitude = (0.5 - Periodic.wrap(z, depth) / depth) * 180.0;
        double taper = Periodic.smoothstep(30.0, 60.0, Math.abs(latitude));
        // A shift of 10° at the equator moves the effective latitude to -10°. Poleward of 60° the
        // shift has no effect.
        double effective = latitude - Math.signum(shiftDeg) * Math.abs(shiftDeg) * (1.0 - taper);
        return convectionAt(Math.min(1.0, Math.abs(effective) / 90.0));
    }

    /** Convection potential by distance from the equator: high in the
     *  tropics, low in the subtropics, a mid-latitude rise, low poleward. */
    private static double convectionAt(double f) {
        if (f < 0.12) return 1.15;
        if (f < 0.33) return 1.15 + (0.15 - 1.15) * Periodic.smoothstep(0.12, 0.33, f);
        if (f < 0.50) return 0.15 + (0.45 - 0.15) * Periodic.smoothstep(0.33, 0.50, f);
        if (f < 0.80) return 0.45 + (0.10 - 0.45) * Periodic.smoothstep(0.50, 0.80, f);
        return 0.1;
    }
}
