package com.melnevex.portals.dim.planet;

/** The biome at any altitude in a tall world, derived from one column. */
public final class TallBiomes {

    /** Sea shallower than this, in blocks, reads as the column's surface biome. */
    public static final int SUNLIT = 200;
    /** Sea shallower than this is twilight sea; deeper, midnight sea. */
    public static final int TWILIGHT = 1000;
    /**
     * Blocks above a drowned floor that still read as that floor; twice this
     * below the ground also reads as the floor (or the surface biome on land).
     */
    public static final int FLOOR_BAND = 8;

    /** Below this the rock temperature picks the cave biome. */
    public static final int BAND_BOTTOM = -64;

    /**
     * Rock temperature thresholds, °C, checked in rising order below BAND_BOTTOM: under CAVERNS_C
     * the regional cave, then deep caverns, then hot or sulfur caves, and magma reach from MAGMA_C
     * up.
     */
    public static final double CAVERNS_C = 35.0;
    public static final double HOT_C = 75.0;
    public static final double MAGMA_C = 135.0;

    private TallBiomes() {}

    /** The biome at one block. */
    public static PlanetBiome at(TallColumn column, int y) {
        int ground = column.ground();
        PlanetBiome floor = column.floor();
        if (y > ground) {
            if (!column.water()) {
                return column.biome();
            }
            // Checked before depth, so a drowned floor wins over the sea bands even in deep water.
            if (floor != null && y <= ground + FLOOR_BAND) {
                // Water just above a drowned floor reads as that floor.
                return floor;
            }
            // Counts from the top water block: with waterLevel 64, y 63 is depth 0, so a sea reads
            // as the surface biome down to y -136 and as twilight sea down to y -936.
            int depth = column.waterLevel() - 1 - y;
            if (depth < SUNLIT) {
                return column.biome();
            }
            return depth < TWILIGHT ? PlanetBiome.TWILIGHT_SEA : PlanetBiome.MIDNIGHT_SEA;
        }
        if (floor != null) {
            // With FLOOR_BAND 8 the floor reaches 15 blocks below the ground; ground 40 gives
            // floor down to y 25.
            if (y > ground - FLOOR_BAND * 2) {
                return floor;
            }
            // Deeper under the sea floor: oceanic crust, or magma reach where the rock is molten.
            return column.rockTemperatureC(y) >= MAGMA_C
                    ? PlanetBiome.MAGMA_REACH : PlanetBiome.OCEANIC_CRUST;
        }
        if (y > ground - FLOOR_BAND * 2) {
            return column.biome();
        }

        // A null cave falls back to the surface biome, so the upper band always has a biome.
        PlanetBiome cave = column.cave() != null ? column.cave() : column.biome();
        if (y >= BAND_BOTTOM) {
            // Deep dark only below y -16 in columns that carry it.
            return column.deepDark() && y < -16 ? PlanetBiome.DEEP_DARK : cave;
        }
        // Only reached below y -64; above that the rock temperature never picks the biome.
        double t = column.rockTemperatureC(y);
        if (t < CAVERNS_C) {
            return cave;
        }
        if (t < HOT_C) {
            return PlanetBiome.DEEP_CAVERNS;
        }
        if (t < MAGMA_C) {
            // Volcanism only splits the middle band; at MAGMA_C and over every province gives
            // magma reach.
            return column.province().volcanic() ? PlanetBiome.SULFUR_CAVES : PlanetBiome.HOT_DEEP;
        }
        return PlanetBiome.MAGMA_REACH;
    }
}
