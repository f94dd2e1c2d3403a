package com.melnevex.portals.dim.planet;

/**
 * The biome a tall planet shows for a block, worked out from the block's
 * {@link TallColumn} and its height.
 */
public final class TallBiomes {

    /** Water depth, in blocks below the surface, down to which the column's own biome is kept. */
    public static final int SUNLIT = 200;

    /** Water depth at which the twilight sea gives way to the midnight sea. */
    public static final int TWILIGHT = 1000;

    /** How many blocks of water above the seabed wear the column's floor biome. */
    public static final int FLOOR_BAND = 8;

    /** Below this height the rock temperature picks the cave biome. */
    public static final int BAND_BOTTOM = -64;

    /** Rock temperatures, in degrees Celsius, at which the deep cave biomes change. */
    public static final double CAVERNS_C = 35.0;
    public static final double HOT_C = 75.0;
    public static final double MAGMA_C = 135.0;

    private TallBiomes() {
    }

    /**
     * The biome for the block at height {@code y} in {@code column}.
     *
     * <p>Above the ground: the column's biome on land; in water, the floor biome
     * near the seabed, then the column's biome down to {@link #SUNLIT}, the
     * twilight sea down to {@link #TWILIGHT} and the midnight sea below that.
     * Under a sea floor: the floor biome near the top, then oceanic crust or magma
     * by rock temperature. Under land: the column's biome near the surface, its
     * cave biome (or the deep dark) down to {@link #BAND_BOTTOM}, and below that a
     * biome chosen by rock temperature.
     */
    public static PlanetBiome at(TallColumn column, int y) {
        // Airless planets show one biome everywhere, above and below ground.
        if (column.profile().airless()) {
            return PlanetBiome.AIRLESS_REGOLITH;
        }
        int ground = column.ground();
        PlanetBiome floor = column.floor();

        if (y > ground) {
            if (!column.water()) {
                return column.biome();
            }
            // The floor band is checked before depth, so on shallow water the whole column may
            // wear the floor biome.
            if (floor != null && y <= ground + FLOOR_BAND) {
                return floor;
            }
            // Depth counts from the top water block: with a water level of 63, y 62 is depth 0.
            int depth = column.waterLevel() - 1 - y;
            if (depth < SUNLIT) {
                return column.biome();
            }
            return depth < TWILIGHT ? PlanetBiome.TWILIGHT_SEA : PlanetBiome.MIDNIGHT_SEA;
        }

        if (floor != null) {
            // The top 16 blocks under the seabed keep the floor biome, matching the 16-block
            // surface band under land.
            if (y > ground - 16) {
                return floor;
            }
            return column.rockTemperatureC(y) >= MAGMA_C
                    ? PlanetBiome.MAGMA_REACH : PlanetBiome.OCEANIC_CRUST;
        }

        if (y > ground - 16) {
            return column.biome();
        }
        PlanetBiome cave = column.cave() != null ? column.cave() : column.biome();
        if (y >= BAND_BOTTOM) {
            // Deep dark only replaces the cave biome from y -17 down to -64; below that
            // temperature decides.
            return column.deepDark() && y < -16 ? PlanetBiome.DEEP_DARK : cave;
        }
        double t = column.rockTemperatureC(y);
        // The temperature bands are checked coolest first, so each threshold is the lower edge of
        // the next biome.
        if (t < CAVERNS_C) {
            return cave;
        }
        if (t < HOT_C) {
            return PlanetBiome.DEEP_CAVERNS;
        }
        if (t < MAGMA_C) {
            // Volcanic provinces get sulfur caves in this band.
            return column.province().volcanic()
                    ? PlanetBiome.SULFUR_CAVES : PlanetBiome.HOT_DEEP;
        }
        return PlanetBiome.MAGMA_REACH;
    }
}
