/*
 * Derives random values from hashes of their inputs with no hidden state, except Stream, which
 * advances its own counter per draw. The same seed and parts always repeat exactly, so separate
 * callers can rebuild identical results.
 */
package com.melnevex.environment.weather.model;

/**
 * Deterministic randomness: hashes of seeds and indices, uniform values from them, smooth
 * value noise and a small sequential stream. The same inputs always give the same outputs.
 */
public final class Seeded {
    private static final long GOLDEN = 0x9E3779B97F4A7C15L;

    private Seeded() {}

    /** A well-mixed hash of the given parts, order-sensitive. */
    public static long hash(long... parts) {
        long h = GOLDEN;
        // Each part is mixed before being folded in and the running value is mixed again, so
        // swapping two parts changes the hash.
        for (long p : parts) h = mix(h ^ mix(p + GOLDEN));
        return h;
    }

    /** A hash as a uniform value in {@code [0, 1)}. */
    public static double unit(long hash) {
        // Keeps the top 53 bits, the precision of a double, and scales by 2^-53, so the result is
        // always below 1.
        return (hash >>> 11) * 0x1.0p-53;
    }

    /** Smooth value noise in {@code [-1, 1]} on a unit lattice. */
    public static double noise(long salt, double x, double z) {
        double fx = Math.floor(x), fz = Math.floor(z);
        long ix = (long) fx, iz = (long) fz;
        double tx = x - fx, tz = z - fz;
        // Smoothstep weights give the noise zero slope at lattice points; floor keeps the fraction
        // in [0, 1) for negative coordinates, e.g. x -0.25 gives cell -1 and fraction 0.75.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = lattice(salt, ix, iz), b = lattice(salt, ix + 1, iz);
        double c = lattice(salt, ix, iz + 1), d = lattice(salt, ix + 1, iz + 1);
        double top = a + (b - a) * tx;
        double bottom = c + (d - c) * tx;
        return top + (bottom - top) * tz;
    }

    private static double lattice(long salt, long x, long z) {
        return unit(hash(salt, x, z)) * 2 - 1;
    }

    /** SplitMix64 finaliser. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** A sequence of values from one seed. */
    public static final class Stream {
        private long state;

        public Stream(long seed) {
            this.state = seed;
        }

        public long nextLong() {
            state += GOLDEN;
            return mix(state);
        }

        /** Uniform in {@code [0, 1)}. */
        public double next() {
            return unit(nextLong());
        }

        /** Uniform in {@code [min, max)}. */
        public double range(double min, double max) {
            return min + (max - min) * next();
        }
    }
}
