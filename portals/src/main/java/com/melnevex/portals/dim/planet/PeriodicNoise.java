/*
 * Hashes integer lattice points to 64 pseudo-random bits from a fixed seed. Only the seed is
 * stored, so calls may run in any order and from any thread.
 */
package com.melnevex.portals.dim.planet;

/**
 * Seeded per-lattice-point hash noise. Pure integer maths: the same seed and the same
 * (x, z, y) always give the same 64 bits, and callers wrap x and z into the period
 * themselves, so the noise is seam-free across the longitude seam.
 */
public final class PeriodicNoise {

    private final long seed;

    public PeriodicNoise(long seed) {
        this.seed = seed;
    }

    /** A full-avalanche 64-bit mixer (the SplitMix64 finaliser). */
    public static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** 64 well-mixed bits for the lattice point (x, z, y) under this noise's seed. */
    public long hash(int x, int z, int y) {
        // Multiplication binds tighter than XOR. Each coordinate is widened to long, scaled by its
        // own constant and folded into the running hash before the next mix, so the three axes are
        // not interchangeable.
        long h = mix(seed ^ x * 0x9E3779B97F4A7C15L);
        h = mix(h ^ z * 0xC2B2AE3D27D4EB4FL);
        return mix(h ^ y * 0x165667B19E3779F9L);
    }
}
