/*
 * Maps any chunk coordinate onto the one tile of a world that repeats in both horizontal
 * directions.
 */
package com.melnevex.core.light;

/**
 * A world that wraps around: chunk columns repeat every {@code widthChunks} along x and every
 * {@code depthChunks} along z, so light work on a repeat belongs to the same chunk.
 */
public record LightWrap(int widthChunks, int depthChunks) {
    public LightWrap {
        if (widthChunks <= 0 || depthChunks <= 0) throw new IllegalArgumentException("a wrap needs a positive size");
    }

    /** The chunk x a chunk column maps to. */
    public int chunkX(int x) {
        // floorMod keeps negative inputs in range: with widthChunks 4, x 5 maps to 1 and x -1 maps
        // to 3.
        return Math.floorMod(x, widthChunks);
    }

    /** The chunk z a chunk column maps to. */
    public int chunkZ(int z) {
        return Math.floorMod(z, depthChunks);
    }
}
