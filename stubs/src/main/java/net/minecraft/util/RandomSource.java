// Stand-in for Minecraft's net.minecraft.util.RandomSource
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; seeded ones repeat. */
public interface RandomSource {
    int nextInt(int bound);

    /** Between {@code origin} (inclusive) and {@code bound} (exclusive). */
    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }


    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    static RandomSource create() {
        return create(System.nanoTime() ^ 0x5DEECE66DL);
    }

    /**
     * No setSeed, fork or forkPositional here, unlike the game's sources; every draw comes
     * straight from java.util.Random.
     */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public long nextLong() { return random.nextLong(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public double nextDouble() { return random.nextDouble(); }
            @Override public double nextGaussian() { return random.nextGaussian(); }
        };
    }
}
