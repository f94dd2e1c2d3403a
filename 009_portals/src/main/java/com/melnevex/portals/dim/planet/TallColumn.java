package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.Physics;

import org.jspecify.annotations.Nullable;

/**
 * Everything the tall path knows about one column, in plain fields — the
 * same shape as {@link PlanetModel.Column} — plus the ground and water floors
 * and the temperatures the geology asks for at depth.
 *
 * @param ground     ground height
 * @param waterLevel water surface height
 * @param water      the column is under water
 * @param floorDepth depth of water over the floor
 * @param shore      distance to the nearest shore, blocks
 * @param biome      climate biome of the surface
 * @param floor      drowned land under the water, or null
 * @param airC       annual-mean air temperature, °C
 * @param seaC       annual-mean sea-surface temperature, °C
 * @param humidity   0 dry .. 1 saturated
 * @param continent  continental province hash
 * @param cave       regional cave biome, or null
 * @param deepDark   the column carries deep dark
 * @param province   the geological setting shaping the deep layers
 * @param heatFlow   temperature gradient below {@code rockTopY}, °C per 1000 blocks
 * @param smoothedGround smoothed ground height
 * @param rockTopY   height where the rock temperature profile changes leg
 * @param rockTopC   rock temperature at {@code rockTopY}, °C
 * @param ice        sea-ice thickness, blocks
 * @param floatingIce thickness of floating ice in this column, blocks; 0 for none
 */
public record TallColumn(
        int ground,
        int waterLevel,
        boolean water,
        double floorDepth,
        double shore,
        PlanetBiome biome,
        @Nullable PlanetBiome floor,
        double airC,
        double seaC,
        double humidity,
        int continent,
        @Nullable PlanetBiome cave,
        boolean deepDark,
        Province province,
        double heatFlow,
        double smoothedGround,
        double rockTopY,
        double rockTopC,
        int ice,
        int floatingIce
) {

    /** Temperature the rock approaches deep below the basal top, °C. */
    public static final double BASAL_C = 1200.0;
    /**
     * Blending span, in blocks, below the basal top; rockTemperatureC uses 64.0 directly.
     */
    public static final int BASAL_LAYER = 64;

    /** Share of a floating ice slab's thickness that stands above the water. */
    public static final double FREEBOARD = 0.11;

    /** Columns nearer the shore than this, in blocks, keep a cave water table. */
    public static final int FLOODED_COAST = 160;

    /** A column without sea ice or floating ice. */
    public TallColumn(int ground, int waterLevel, boolean water, double floorDepth, double shore,
            PlanetBiome biome, @Nullable PlanetBiome floor, double airC, double seaC, double humidity,
            int continent, @Nullable PlanetBiome cave, boolean deepDark, Province province,
            double heatFlow, double smoothedGround, double rockTopY, double rockTopC) {
        this(ground, waterLevel, water, floorDepth, shore, biome, floor, airC, seaC, humidity, continent, cave,
                deepDark, province, heatFlow, smoothedGround, rockTopY, rockTopC, 0, 0);
    }

    /** Top block of the floating ice, or {@code MIN_VALUE} when there is none. */
    public int floatingIceTop() {
        // Floating ice is placed from y 62 upward, independent of this column's waterLevel; a
        // 20-block slab stands round(2.2) = 2 blocks proud, top 64, bottom 45.
        return floatingIce <= 0 ? Integer.MIN_VALUE : 62 + freeboard(floatingIce);
    }

    /** Bottom block of the floating ice, or {@code MAX_VALUE} when there is none. */
    public int floatingIceBottom() {
        // The sentinel keeps a range check top >= y >= bottom false when there is no slab.
        return floatingIce <= 0 ? Integer.MAX_VALUE : floatingIceTop() - floatingIce + 1;
    }

    /** Blocks of a floating ice slab that stand above the water; none for slabs of two blocks or less. */
    public static int freeboard(int thickness) {
        return thickness <= 2 ? 0 : (int) Math.round(thickness * FREEBOARD);
    }

    /** Dry, ice-free ground under air colder than -2 °C. */
    public boolean permafrost() {
        // Uses -2.0 directly, the same value as TallClimate.PERMAFROST_C.
        return !water && ice == 0 && airC < -2.0;
    }

    /**
     * The height caves flood up to: 63 under the sea or within
     * {@link #FLOODED_COAST} of a shore, otherwise {@code MIN_VALUE}.
     */
    public int caveWaterTable() {
        // Water standing above 63 does not count as sea here; such columns only flood caves when
        // near a shore.
        boolean sea = water && waterLevel <= 63;
        return sea || shore < FLOODED_COAST ? 63 : Integer.MIN_VALUE;
    }

    /** The geological setting of a column. */
    public enum Province {
        INTERIOR(false),
        BASIN(false),
        PASSIVE_MARGIN(false),
        ACTIVE_MARGIN(false),
        ARC(true),
        RIDGE(true),
        HOTSPOT(true),
        OCEAN_BASIN(false);

        private final boolean volcanic;

        Province(boolean volcanic) {
            this.volcanic = volcanic;
        }

        /** Whether this province is volcanic. */
        public boolean volcanic() {
            return volcanic;
        }
    }

    /** Height of the ground above y 63. */
    public int altitude() {
        return ground - 63;
    }

    /**
     * Rock temperature at a height: rising by {@link #heatFlow} per 1000
     * blocks below {@link #rockTopY}, falling 26 °C per 1000 blocks above it,
     * and blending towards {@link #BASAL_C} below y -1472.
     */
    public double rockTemperatureC(int y) {
        // Both legs meet at rockTopC at rockTopY, so the profile is continuous there.
        double t = y < rockTopY ? rockTopC + heatFlow * (rockTopY - y) / 1000.0
                : rockTopC - 26.0 * (y - rockTopY) / 1000.0;
        int basalTop = -1472;
        if (y < basalTop) {
            // k reaches 1 at y -1536, where t equals BASAL_C; further down k exceeds 1 and the
            // blend is no longer bounded by BASAL_C.
            double k = (basalTop - y) / 64.0;
            t += (BASAL_C - t) * k * k;
        }
        return t;
    }

    /** Water temperature at an arbitrary sea depth. */
    public double waterTemperatureC(int y) {
        // Depth is clamped to zero, so heights above the surface read the surface temperature.
        return Physics.seaTemperatureC(seaC, Math.max(0, waterLevel - 1 - y));
    }

    /** Pressure at an arbitrary height, in air or under water. */
    public double pressureAtm(int y) {
        if (water && y < waterLevel) {
            // The sea surface pressure follows its altitude above y 63, then water adds pressure
            // with depth below it.
            double surface = Physics.airPressureAtm(waterLevel - 63);
            return Physics.waterPressureAtm(surface, waterLevel - y, waterLevel <= 63);
        }
        return Physics.airPressureAtm(y - 63);
    }

    /** This column in the 2D form. */
    public PlanetModel.Column asColumn() {
        // Rock, ice and temperature detail are dropped; only the fields the 2D column holds carry
        // over.
        return new PlanetModel.Column(ground, biome, TallRelief.band(airC),
                humidity, water, continent, cave, deepDark);
    }
}
