/*
 * Produces a reproducible sequence from a single long. Each nextLong adds a fixed increment to the
 * state and scrambles the sum, so state() and setState() capture and resume the stream exactly.
 * seedOf turns a text key into a starting state, so the same key always gives the same stream.
 */
package com.melnevex.tech.volt;

import java.nio.charset.StandardCharsets;

/**
 * The deterministic random stream of a machine (SplitMix64). Its whole state is one long, so it
 * saves and restores exactly.
 */
public final class VoltRandom {
    private long state;

    public VoltRandom(long seed) {
        this.state = seed;
    }

    /** A seed derived from a text key (FNV-1a over its UTF-8 bytes, then mixed). */
    public static long seedOf(String key) {
        long h = 0xcbf29ce484222325L;
        // A null key seeds the same as an empty one.
        for (byte b : (key == null ? "" : key).getBytes(StandardCharsets.UTF_8)) {
            // The mask keeps the byte unsigned, so non-ASCII UTF-8 bytes mix in as 128..255 rather
            // than as negative values.
            h ^= b & 0xff;
            h *= 0x100000001b3L;
        }
        return mix(h);
    }

    public long state() {
        return state;
    }

    public void setState(long state) {
        this.state = state;
    }

    public long nextLong() {
        state += 0x9E3779B97F4A7C15L;
        return mix(state);
    }

    /** Uniform in [0, 1). */
    public double nextDouble() {
        // The top 53 bits times 2^-53 fill a double's mantissa exactly, so results are multiples
        // of 2^-53 strictly below 1.
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
