/*
 * Derives a column's ground, water level, temperatures and ocean flag from vanilla heightmaps and
 * the biome above the surface, and returns them as a Vanilla record. Temperatures flow downward
 * from there: air from the surface temperature, water from the sea or lake surface, and rock from
 * whatever lies on the ground. Sea level is always 63, and unloaded chunks get fixed defaults
 * instead of a read.
 */
package com.melnevex.core.environment;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Derives a column's facts from the vanilla world: heightmaps for the ground and
 * water, the biome for the surface temperature and whether it is ocean.
 */
public final class DefaultPlanetFacts implements PlanetFacts {

    // Lakes: a mixed top layer at the surface temperature, then a thermocline
    // decaying towards the cold deep.
    private static final double LAKE_DEEP_C = 4.0;
    private static final double LAKE_MIXED_M = 10.0;
    private static final double LAKE_THERMOCLINE_M = 15.0;

    DefaultPlanetFacts() {
    }

    @Override
    public Column column(Level level, int x, int z) {
        // Fixed at 63 for every level, whatever the level itself reports.
        int seaLevel = 63;
        int groundY;
        int waterLevel;
        if (!level.hasChunk(x >> 4, z >> 4)) {
            // Unloaded: assume ground just below sea level.
            groundY = seaLevel - 1;
            waterLevel = seaLevel;
        } else {
            // The heightmap gives the first cell above the floor, so subtracting 1 gives the top
            // solid block.
            groundY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
            // WORLD_SURFACE also tops dry land, so only count it as water level
            // when the block beneath it is water.
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // With floor height 40 and surface height 63 over water, groundY is 39 and waterLevel
            // 63. On dry land top - 1 equals groundY, so waterLevel is groundY + 1, meaning no
            // standing water.
            waterLevel = top - 1 > groundY && level.getFluidState(new BlockPos(x, top - 1, z)).is(FluidTags.WATER)
                    ? top
                    : groundY + 1;
        }
        // The first cell above both ground and water; the biome is sampled here and air
        // temperatures are measured from it.
        var surfaceTop = Math.max(groundY + 1, waterLevel);
        var biome = level.getBiome(new BlockPos(x, surfaceTop, z));
        boolean ocean = biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN);
        var surfaceC = celsius(biome.value().getBaseTemperature());
        // Oceans take their surface temperature from the biome; other water follows
        // the air, kept above the freezing point of sea water.
        var seaC = ocean
                ? biome.unwrapKey().map(key -> seaSurfaceC(key.identifier().getPath())).orElse(13.0)
                : Math.max(-1.9, surfaceC);
        return new Vanilla(seaLevel, groundY, waterLevel, surfaceTop, surfaceC, seaC, ocean);
    }

    /** Maps a biome's base temperature to degrees Celsius. */
    public static double celsius(double baseTemperature) {
        // Both branches give 22 at 1.0, so the curve is continuous; 0.8 gives 16.8, 0 gives -4,
        // and 2.0 gives 30.
        return baseTemperature <= 1.0 ? 26.0 * baseTemperature - 4.0 : 22.0 + 8.0 * (baseTemperature - 1.0);
    }

    /** A sea's surface temperature in °C, by biome path. */
    public static double seaSurfaceC(String biomePath) {
        // Order matters: "lukewarm" also contains "warm", so it is tested first, and "frozen" wins
        // over everything.
        if (biomePath.contains("frozen")) return -1.5;
        if (biomePath.contains("cold")) return 6.0;
        if (biomePath.contains("lukewarm")) return 20.0;
        if (biomePath.contains("warm")) return 27.0;
        return 13.0;
    }

    /**
     * A lake's temperature at a depth: the surface temperature, kept above freezing,
     * down to the mixed depth, then decaying towards the cold deep.
     */
    public static double freshWaterC(double surfaceC, double depthM) {
        var top = Math.max(0.5, surfaceC);
        if (depthM <= LAKE_MIXED_M) {
            return top;
        }
        // Surface 20 °C at 25 m: 4 + 16 × e^-1 ≈ 9.9 °C.
        return LAKE_DEEP_C + (top - LAKE_DEEP_C) * Math.exp(-(depthM - LAKE_MIXED_M) / LAKE_THERMOCLINE_M);
    }

    /** Column facts read from the vanilla world. */
    private record Vanilla(
            int seaLevel,
            int groundY,
            int waterLevel,
            int surfaceTop,
            double surfaceC,
            double seaC,
            boolean ocean
    ) implements Column {

        @Override
        public double airTemperatureC(int y) {
            return Physics.airTemperatureC(surfaceC, y - surfaceTop);
        }

        @Override
        public double waterTemperatureC(int y, int surfaceY, boolean salt) {
            if (salt) {
                // Depth counts from the cell just below the surface, so the top water cell is at
                // 0.
                return Physics.seaTemperatureC(seaC, Math.max(0, surfaceY - 1 - y));
            }
            // Lakes take the air temperature at the surface cell as their surface temperature.
            return DefaultPlanetFacts.freshWaterC(airTemperatureC(surfaceY), Math.max(0, surfaceY - 1 - y));
        }

        @Override
        public double rockTemperatureC(int y) {
            if (y > groundY) {
                // Above ground is air.
                return airTemperatureC(y);
            }
            // Under an ocean with water on it, the rock's top follows the sea temperature at the
            // floor's depth; elsewhere it starts at the biome's surface temperature.
            double top = ocean && waterLevel > groundY + 1
                    ? Physics.seaTemperatureC(seaC, waterLevel - 1 - groundY)
                    : surfaceC;
            return Physics.rockTemperatureC(top, groundY + 1 - y, 100.0);
        }

        @Override
        public boolean salt(int surfaceY) {
            // Ocean water whose surface lies above the fixed sea level counts as fresh.
            return ocean && surfaceY <= seaLevel;
        }
    }
}
