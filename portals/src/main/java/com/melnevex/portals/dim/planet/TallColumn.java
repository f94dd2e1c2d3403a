package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.Physics;
import com.melnevex.core.space.celestial.SurfaceProfile;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Everything needed to shape one tall-planet column: the surface, the climate, and the geology
 * from the bottom up.
 *
 * <p>{@link #rockTemperatureC}, {@link #waterTemperatureC} and {@link #pressureAtm} derive the
 * conditions at any height from the stored values; water temperature and pressure are anchored to
 * the water's own surface.
 *
 * @param ground       top solid block Y
 * @param waterLevel   water surface Y; only meaningful when {@link #water}
 * @param water        whether the column is flooded
 * @param floorDepth   depth of the water floor
 * @param shore        distance from the shore
 * @param biome        open surface biome
 * @param floor        biome for the underwater floor, or {@code null}
 * @param airC         air temperature
 * @param seaC         water temperature at the surface
 * @param humidity     humidity
 * @param continent    continent value
 * @param cave         cave biome, or {@code null}
 * @param deepDark     whether deep caves are deep dark
 * @param province     the plate's tectonic setting
 * @param heatFlow     temperature rise per 1000 blocks of depth below {@code rockTopY}
 * @param smoothedGround {@link #ground} averaged over neighbouring columns
 * @param rockTopY     reference height for the rock temperature profile
 * @param rockTopC     rock temperature at {@code rockTopY}
 * @param ice          glacier thickness above the solid surface; 0 for unglaciated columns
 * @param floatingIce  floating ice shelf thickness at the water surface; 0 when there is none
 * @param minY         bottom of the column
 * @param profile      surface profile of the planet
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
        int floatingIce,
        int minY,
        SurfaceProfile profile) {

    /**
     * Temperature that rock in the bottom layer is blended toward; at minY itself the blend weight
     * is 1, so the rock there is exactly this value.
     */
    public static final double BASAL_C = 1200.0;
    /** Thickness of the layer above {@code minY} whose rock is blended toward {@link #BASAL_C}. */
    public static final int BASAL_LAYER = 64;
    /** Fraction of a floating shelf's thickness that stands above the sea; see
     * {@link #freeboard}. */
    public static final double FREEBOARD = 0.11;
    /** Shore distance below which a column's caves fill up to sea level. */
    public static final int FLOODED_COAST = 160;

    /**
     * Only the profile is checked; every nullable record component is declared as such, and the
     * remaining ones are not checked here.
     */
    public TallColumn {
        Objects.requireNonNull(profile, "column needs a surface profile");
    }

    /** Uses the legacy terran profile. */
    public TallColumn(int ground, int waterLevel, boolean water, double floorDepth,
                      double shore, PlanetBiome biome, @Nullable PlanetBiome floor, double airC,
                      double seaC, double humidity, int continent, @Nullable PlanetBiome cave,
                      boolean deepDark, Province province, double heatFlow,
                      double smoothedGround, double rockTopY, double rockTopC, int ice,
                      int floatingIce, int minY) {
        this(ground, waterLevel, water, floorDepth, shore, biome, floor, airC, seaC, humidity,
                continent, cave, deepDark, province, heatFlow, smoothedGround, rockTopY, rockTopC,
                ice, floatingIce, minY, SurfaceProfile.LEGACY_TERRAN);
    }

    /** Uses the default bottom of the column. */
    public TallColumn(int ground, int waterLevel, boolean water, double floorDepth,
                      double shore, PlanetBiome biome, @Nullable PlanetBiome floor, double airC,
                      double seaC, double humidity, int continent, @Nullable PlanetBiome cave,
                      boolean deepDark, Province province, double heatFlow,
                      double smoothedGround, double rockTopY, double rockTopC, int ice,
                      int floatingIce) {
        // A column that does not state its bottom starts 1536 blocks below zero.
        this(ground, waterLevel, water, floorDepth, shore, biome, floor, airC, seaC, humidity,
                continent, cave, deepDark, province, heatFlow, smoothedGround, rockTopY, rockTopC,
                ice, floatingIce, -1536);
    }

    /** Column with no glacier or ice shelf. */
    public TallColumn(int ground, int waterLevel, boolean water, double floorDepth,
                      double shore, PlanetBiome biome, @Nullable PlanetBiome floor, double airC,
                      double seaC, double humidity, int continent, @Nullable PlanetBiome cave,
                      boolean deepDark, Province province, double heatFlow,
                      double smoothedGround, double rockTopY, double rockTopC) {
        this(ground, waterLevel, water, floorDepth, shore, biome, floor, airC, seaC, humidity,
                continent, cave, deepDark, province, heatFlow, smoothedGround, rockTopY, rockTopC,
                0, 0);
    }

    /**
     * Returns this same instance when nothing changes, so callers cannot rely on getting a fresh
     * copy.
     */
    public TallColumn withMinY(int value) {
        if (value == minY) {
            return this;
        }
        return new TallColumn(ground, waterLevel, water, floorDepth, shore, biome, floor, airC,
                seaC, humidity, continent, cave, deepDark, province, heatFlow, smoothedGround,
                rockTopY, rockTopC, ice, floatingIce, value, profile);
    }

    public TallColumn withProfile(SurfaceProfile value) {
        if (value == profile) {
            return this;
        }
        return new TallColumn(ground, waterLevel, water, floorDepth, shore, biome, floor, airC,
                seaC, humidity, continent, cave, deepDark, province, heatFlow, smoothedGround,
                rockTopY, rockTopC, ice, floatingIce, minY, value);
    }

    /** Top of the floating ice shelf, or {@link Integer#MIN_VALUE} when there is none. */
    public int floatingIceTop() {
        // The shelf floats on a fixed sea surface at 62, not on waterLevel. For example, a
        // 20-block shelf has a freeboard of round(2.2) = 2, so its top is at 64.
        return floatingIce <= 0 ? Integer.MIN_VALUE
                : 62 + freeboard(floatingIce);
    }

    /** Bottom of the floating ice shelf, or {@link Integer#MAX_VALUE} when there is none. */
    public int floatingIceBottom() {
        // The bottom is inclusive: for that 20-block shelf with its top at 64, the bottom is 64 -
        // 20 + 1 = 45, covering exactly 20 blocks.
        return floatingIce <= 0 ? Integer.MAX_VALUE : floatingIceTop() - floatingIce + 1;
    }

    /** How far a shelf of the given thickness floats above the sea; thin shelves sit flush. */
    public static int freeboard(int thickness) {
        // For example, a 3-block shelf gives round(0.33) = 0 and a 5-block shelf gives round(0.55)
        // = 1, so shelves under about 5 blocks stay flush anyway.
        return thickness <= 2 ? 0 : (int) Math.round(thickness * FREEBOARD);
    }

    /** Whether this dry, unglaciated column is cold enough for permafrost; never on airless worlds. */
    public boolean permafrost() {
        return !profile.airless()
                && !water && ice == 0 && airC < -2.0;
    }

    /** Cave water level for sea and near-shore columns, or {@link Integer#MIN_VALUE} when caves stay dry. */
    public int caveWaterTable() {
        if (profile.airless()) return Integer.MIN_VALUE;
        // Only water at or below sea level counts as sea, so raised lakes do not flood the caves
        // beneath them.
        boolean sea = water && waterLevel <= 63;
        // Either condition is enough: the column is sea, or it lies within FLOODED_COAST of the
        // shore. Both cases give the same fixed table height of 63.
        return !sea && !(shore < FLOODED_COAST) ? Integer.MIN_VALUE : 63;
    }

    /** Tectonic setting of a column's plate. */
    public enum Province {
        /**
         * The flag passed to each constant is its volcanic value; only ARC, RIDGE and HOTSPOT are
         * volcanic.
         */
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

        /** Whether the province is volcanic. */
        public boolean volcanic() {
            return volcanic;
        }
    }

    public int altitude() {
        // Height of the ground above sea level at 63; the result is negative for ground below sea
        // level.
        return ground - 63;
    }

    /** Rock temperature at {@code y}: rising with {@link #heatFlow} below {@link #rockTopY},
     * falling above it, and blended toward {@link #BASAL_C} in the bottom layer. */
    public double rockTemperatureC(int y) {
        // Below rockTopY the rock warms by heatFlow per 1000 blocks; above it, the rock cools by a
        // fixed 26 per 1000 blocks, and heatFlow has no effect there.
        double t = y < rockTopY
                ? rockTopC + heatFlow * (rockTopY - y) / 1000.0
                : rockTopC - 26.0 * (y - rockTopY) / 1000.0;
        int basalTop = minY + BASAL_LAYER;
        if (y < basalTop) {
            // The weight rises quadratically from 0 at the top of the layer to 1 at minY. Halfway
            // down the layer, k is 0.5, so the rock moves 25% of the way toward BASAL_C.
            double k = (basalTop - y) / (double) BASAL_LAYER;
            t += (BASAL_C - t) * k * k;
        }
        return t;
    }

    /** Water temperature at {@code y}, by depth below the water surface. */
    public double waterTemperatureC(int y) {
        // Depth is measured from the block below the water surface, so the top water block has
        // depth 0. Heights above the water clamp to depth 0 and take the surface temperature.
        return Physics.seaTemperatureC(seaC, Math.max(0, waterLevel - 1 - y));
    }

    /** Pressure at {@code y}: water pressure below the water surface, air pressure elsewhere;
     * zero on airless worlds. */
    public double pressureAtm(int y) {
        if (profile.airless()) {
            return 0.0;
        }
        if (water && y < waterLevel) {
            // The water's surface pressure is the air pressure at its own height, so elevated
            // lakes start from a lower pressure than the sea.
            double surface = Physics.airPressureAtm(waterLevel - 63);
            return Physics.waterPressureAtm(surface, waterLevel - y, waterLevel <= 63);
        }
        // Dry columns, and heights above the water surface, get air pressure from their height
        // above sea level.
        return Physics.airPressureAtm(y - 63);
    }

    /** This column as a {@link PlanetModel.Column}. */
    public PlanetModel.Column asColumn() {
        return new PlanetModel.Column(ground, biome, TallRelief.band(airC), humidity, water,
                continent, cave, deepDark);
    }
}
