package com.melnevex.core.space.system;

/**
 * <p>One surface tile to build: how big, how much of it is water, what it is made of, and the
 * seed that makes it itself.
 */
public record LandingProfile(
        int blocksX,
        int blocksZ,
        int oceanPercent,
        ClimateHint climate,
        TerrainHint terrain,
        SurfacePalette palette,
        double gravity,
        long seed)
{
    public LandingProfile
    {
        // The same whole-chunk rule as HomeSpec, so chunksX and chunksZ divide exactly.
        if (blocksX < 16 || blocksZ < 16 || blocksX % 16 != 0 || blocksZ % 16 != 0) {
            throw new IllegalArgumentException(
                    "a tile is a whole number of chunks, at least one each way");
        }
        // Gravity and seed are not checked; only the extent and ocean share are.
        if (oceanPercent < 0 || oceanPercent > 95) {
            throw new IllegalArgumentException("ocean runs 0 to 95 percent");
        }
    }

    public int chunksX()
    {
        return blocksX / 16;
    }

    public int chunksZ()
    {
        return blocksZ / 16;
    }

    public double radiusBlocks()
    {
        // Same rule as HomeSpec.radiusBlocks: the smaller of blocksX and twice blocksZ taken as
        // the circumference.
        return StrictMath.min(blocksX, 2.0 * blocksZ) / 6.283185307179586;
    }
}
