package com.melnevex.core.space.system;

/** Seed-keyed independent random streams — one address per decision, so a draw survives any change
 *  in generation order. Splitmix64 supplies both the key and the stream. */
final class Dice {

    private static final long GOLDEN = 0x9E37_79B9_7F4A_7C15L;
    private long state;

    /**
     * Holds the keyed value, so streams under different keys start in unrelated places.
     */
    private Dice(long seed) { state = seed; }

    /** Splitmix64 finalizer — an avalanching hash of one 64-bit value. */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D0_49BB_1331_11EBL;
        return z ^ (z >>> 31);
    }

    /** Mix a stream's full address (stage and slot) with the master seed. */
    static long key(long seed, long stage, long slot) {
        // Stage and slot are hashed before being offset by the seed, so neighbouring stages or
        // slots do not give neighbouring keys.
        return mix(seed + GOLDEN * (mix(stage * 0xC2B2_AE3D_27D4_EB4FL + slot + 1)));
    }

    /** One stage's stream for one part of that stage. */
    static Dice of(long seed, long stage, long slot) {
        return new Dice(key(seed, stage, slot));
    }

    long nextLong() {
        state += GOLDEN;
        return mix(state);
    }

    /** Uniform in [0, 1). */
    double next() {
        // The top 53 bits fill the double mantissa exactly, so 1.0 is never returned.
        return (nextLong() >>> 11) * 0x1p-53;
    }

    /** Uniform in (0, 1] — safe for log. */
    private double open() {
        // Adding one moves the range to (0, 1], so log never sees zero.
        return ((nextLong() >>> 11) + 1) * 0x1p-53;
    }

    double uniform(double lo, double hi) { return lo + (hi - lo) * next(); }
    double logUniform(double lo, double hi) { return StrictMath.exp(uniform(StrictMath.log(lo), StrictMath.log(hi))); }
    /**
     * Both ends are inclusive: between(0, 3) takes 0 to 3, each with chance one in four.
     */
    int between(int lo, int hi) { return lo + (int) StrictMath.floor(next() * (hi - lo + 1)); }
    boolean chance(double p) { return next() < p; }
    double angle() { return next() * 2 * Math.PI; }

    double normal() {
        final double r = StrictMath.sqrt(-2 * StrictMath.log(open()));
        // The Box-Muller cosine branch; each call uses two uniforms and discards the sine pair.
        return r * StrictMath.cos(2 * Math.PI * next());
    }

    double normal(double mean, double sd) { return mean + sd * normal(); }

    /** Median times 10^(σ dex) — a multiplicative spread. */
    double logNormal(double median, double sigmaDex) {
        return median * StrictMath.pow(10, sigmaDex * normal());
    }

    double rayleigh(double sigma) { return sigma * StrictMath.sqrt(-2 * StrictMath.log(open())); }

    /** Gamma, shape above zero (Marsaglia-Tsang) — below one by the boost
     *  x * U^(1/a), which is distributed as Gamma(a + 1). */
    double gamma(double shape) {
        // Shape at or below zero never reaches the main loop's condition and recurses until the
        // shape tops one.
        if (shape < 1) return gamma(shape + 1) * StrictMath.pow(open(), 1.0 / shape);
        final double d = shape - 1.0 / 3.0;
        final double c = 1.0 / StrictMath.sqrt(9.0 * d);
        // Bounded to 64 tries so the call always ends.
        for (int i = 0; i < 64; i++) {
            final double x = normal();
            final double v = 1 + c * x;
            if (v <= 0) continue;
            final double v3 = v * v * v;
            final double u = open();
            if (StrictMath.log(u) < 0.5 * x * x + d - d * v3 + d * StrictMath.log(v3)) return d * v3;
        }
        // The fallback returns d, the mode, rather than a true draw.
        return d;   // the guard surrenders at the mode
    }

    /** Beta, from two gamma draws. */
    double beta(double a, double b) {
        final double x = gamma(a);
        return x / (x + gamma(b));
    }

    /** Index drawn by relative weight. */
    int weighted(double... weights) {
        double total = 0;
        for (final double w : weights) total += w;
        double r = next() * total;
        for (int i = 0; i < weights.length; i++) {
            r -= weights[i];
            if (r < 0) return i;
        }
        // Covers float rounding leaving r just short of zero after the last weight.
        return weights.length - 1;
    }

    /** {@code n} non-negative shares summing to one — a flat Dirichlet (exponential
     *  normalisation). The open-interval draws keep every deviate finite and positive. */
    double[] shares(int n) {
        final double[] out = new double[n];
        double total = 0;
        // Exponential deviates normalised; n of zero returns an empty array.
        for (int i = 0; i < n; i++) total += out[i] = -StrictMath.log(open());
        for (int i = 0; i < n; i++) out[i] /= total;
        return out;
    }
}
