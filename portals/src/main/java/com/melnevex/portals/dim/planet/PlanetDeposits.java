package com.melnevex.portals.dim.planet;

import org.jspecify.annotations.Nullable;

/**
 * Where each metal may be found, per world type, using the column records each world type
 * samples.
 *
 * In the classic world, relief is measured from sea level (y 63).
 */
final class PlanetDeposits {
    private PlanetDeposits() {
    }

    /** Relief thresholds, in blocks relative to sea level or altitude. */
    static final int CLASSIC_HILLS = 20;
    static final int TALL_UPLAND = 40;
    static final int TALL_KARST = 12;
    static final int CLASSIC_MOUNTAINS = 45;
    static final int CLASSIC_DEEP_SEA = 18;

    /** Climate thresholds: LATERITE_C in degrees, the rest humidity. */
    static final double LATERITE_C = 22.0;
    static final double LATERITE_WET = 0.20;
    static final double CLASSIC_WET = 0.05;
    static final double CLASSIC_DRY = -0.05;

    // --- Classic world ---

    static boolean classicTin(PlanetModel.Column c, int y) {
        // Needs land, a position at or under the surface, and a surface at least 20 blocks above
        // sea level, e.g. height 83 qualifies, 82 does not.
        return !c.water() && y <= c.height() && c.height() - 63 >= CLASSIC_HILLS;
    }

    /** Land rising at least CLASSIC_MOUNTAINS blocks above sea level. */
    static boolean classicSilver(PlanetModel.Column c, int y) {
        return !c.water() && y <= c.height() && c.height() - 63 >= CLASSIC_MOUNTAINS;
    }

    static boolean classicChromium(PlanetModel.Column c, int y) {
        // Only the below-sea-level part of a silver column, so with silver's 45-block rise the
        // deposit lies at least 45 blocks under the surface.
        return classicSilver(c, y) && y < 63;
    }

    static boolean classicNickel(PlanetModel.Column c, int y) {
        // Either the chromium zone or any warm, humid land column below its surface.
        return classicChromium(c, y) || (!c.water() && y <= c.height()
                && c.temperature() >= 0.65 && c.humidity() > CLASSIC_WET);
    }

    /** Submerged columns whose floor lies at least CLASSIC_DEEP_SEA blocks below sea level. */
    static boolean classicDeepSea(PlanetModel.Column c, int y) {
        // Height here is the floor under water; a floor at y 45 lies 18 below sea level and just
        // qualifies.
        return c.water() && y <= c.height() && 63 - c.height() >= CLASSIC_DEEP_SEA;
    }

    static boolean classicManganese(PlanetModel.Column c, int y) {
        // Deep sea, or warm land that is drier than CLASSIC_DRY.
        return classicDeepSea(c, y) || (!c.water() && y <= c.height()
                && c.temperature() >= 0.35 && c.humidity() < CLASSIC_DRY);
    }

    static boolean classicUranium(PlanetModel.Column c, int y) {
        // Tin ground at or below sea level, so at least 20 blocks under the surface.
        return classicTin(c, y) && y <= 63;
    }

    /** Lead (and zinc) under dripstone caves. */

    static boolean classicLead(PlanetModel.Column c, int y) {
        // Does not check water; a submerged dripstone column qualifies too.
        return y <= c.height() && c.cave() == PlanetBiome.DRIPSTONE_CAVES;
    }

    // --- Tall world ---

    /** Interior land at an altitude of at least TALL_UPLAND. */
    static boolean tallTin(TallColumn c, int y) {
        return !c.water() && y <= c.ground() && c.province() == TallColumn.Province.INTERIOR
                && c.altitude() >= TALL_UPLAND;
    }

    static boolean tallUranium(TallColumn c, int y) {
        return tallTin(c, y) && y <= 63;
    }

    static boolean tallLead(TallColumn c, int y) {
        // Nothing lies above the ground, even under dripstone caves.
        if (y > c.ground()) {
            return false;
        }
        if (c.cave() == PlanetBiome.DRIPSTONE_CAVES) {
            return true;
        }
        // Karst needs dry land at least TALL_KARST up, in a basin or passive margin.
        return !c.water() && c.altitude() >= TALL_KARST
                && (c.province() == TallColumn.Province.BASIN || c.province() == TallColumn.Province.PASSIVE_MARGIN);
    }

    // --- Dispatch by world type ---

    /** Whether the metal's deposit is at this position, or {@code null} for an unknown metal. */
    static @Nullable Boolean home(PlanetModel model, String metal, int x, int y, int z) {
        // Each case samples only the column kind of the model's world type; lead and zinc share
        // one rule.
        return switch (metal) {
            case "tin" -> model.isTall() ? tallTin(model.tallColumn(x, z), y) : classicTin(model.column(x, z), y);
            case "uranium" -> model.isTall() ? tallUranium(model.tallColumn(x, z), y) : classicUranium(model.column(x, z), y);
            case "lead", "zinc" -> model.isTall() ? tallLead(model.tallColumn(x, z), y) : classicLead(model.column(x, z), y);
            case "silver" -> model.isTall() ? tallSilver(model.tallColumn(x, z), y) : classicSilver(model.column(x, z), y);
            case "chromium" -> model.isTall() ? tallChromium(model.tallColumn(x, z), y) : classicChromium(model.column(x, z), y);
            case "nickel" -> model.isTall() ? tallNickel(model.tallColumn(x, z), y) : classicNickel(model.column(x, z), y);
            // Classic cobalt uses the deep-sea rule, unlike tall cobalt, which follows chromium.
            case "cobalt" -> model.isTall() ? tallCobalt(model.tallColumn(x, z), y) : classicDeepSea(model.column(x, z), y);
            case "manganese" -> model.isTall() ? tallManganese(model.tallColumn(x, z), y) : classicManganese(model.column(x, z), y);
            // Null, not false, so callers can tell an unknown metal from an absent deposit.
            default -> null;
        };
    }

    // --- Tall world, further metals ---

    /** Land in the arc province. */
    static boolean tallSilver(TallColumn c, int y) {
        return !c.water() && y <= c.ground() && c.province() == TallColumn.Province.ARC;
    }

    /** Land in the active-margin province. */
    static boolean tallChromium(TallColumn c, int y) {
        return !c.water() && y <= c.ground() && c.province() == TallColumn.Province.ACTIVE_MARGIN;
    }

    /** The active margin, or laterite where land is both warm and wet. */
    static boolean tallNickel(TallColumn c, int y) {
        return tallChromium(c, y) || (!c.water() && y <= c.ground()
                && c.airC() >= LATERITE_C && c.humidity() >= LATERITE_WET);
    }

    /** Same ground as chromium. */
    static boolean tallCobalt(TallColumn c, int y) {
        return tallChromium(c, y);
    }

    /** Interior land, at or below sea level. */
    static boolean tallManganese(TallColumn c, int y) {
        return !c.water() && y <= c.ground() && y <= 63
                && c.province() == TallColumn.Province.INTERIOR;
    }

}
