/*
 * Chooses a biome for one column of a tall world from climate and terrain readings, then corrects
 * its snow or rain side toward the air temperature. land sends an Input through pick, which
 * handles glaciers, coasts, mushroom islands, frost, treeline and cloud forest before handing the
 * rest to the temperature bands in belts. fit then tests the pick with agrees, which combines the
 * per-biome temperature and precipitation tables with cooling by height, and swaps a mismatch for
 * a counterpart from the same Family. inlandWater tries a river first and falls back to land at
 * the water surface. Everything is static and holds no state.
 */
package com.melnevex.portals.dim.planet;

/** Land biome selection for tall worlds. */
final class TallZones {
    private static final int SNOW_BASE = 80;
    private static final double PER_BLOCK = 0.00125;
    private static final double SNOW_BELOW = 0.15;
    private static final int NOISE_BLOCKS = 8;

    private TallZones() {}

    /**
     * One column's readings: ground is the surface height, and airC's sign decides snow. budget
     * scales the altitude cutoffs in pick, belts and fit; for example, budget 2 moves the 90-block
     * windswept cutoff to 180. shore under 14 marks coast, so inlandWater passes 1000 to stay off
     * it.
     */
    record Input(int ground, double airC, double seaLevelC, double treelineC,
                 double humidity, double variety, double shore, double active,
                 double best, boolean glacier, double budget) {
        /** Altitude above y=63 (negative below it). */
        int altitude() {
            return ground - 63;
        }
    }

    /**
     * Base temperature read by agrees and vanillaSnows. Any constant not listed falls to 0.5,
     * which rains up to y=360: 0.5 minus 0.00125 per block above 80 drops below 0.15 only past 280
     * blocks.
     */
    static double temperature(PlanetBiome biome) {
        return switch (biome) {
            case SNOWY_PLAINS, ICE_SPIKES, FROZEN_RIVER, FROZEN_OCEAN -> 0.0;
            case SNOWY_TAIGA -> -0.5;
            case TAIGA, OLD_GROWTH_SPRUCE_TAIGA -> 0.25;
            case OLD_GROWTH_PINE_TAIGA -> 0.3;
            case PLAINS, SUNFLOWER_PLAINS, SWAMP, MANGROVE_SWAMP, BEACH, DRIPSTONE_CAVES,
                 DEEP_DARK, SULFUR_CAVES -> 0.8;
            case MEADOW, CHERRY_GROVE, RIVER, LUSH_CAVES,
                 WARM_OCEAN, LUKEWARM_OCEAN, DEEP_LUKEWARM_OCEAN,
                 OCEAN, DEEP_OCEAN, COLD_OCEAN, DEEP_COLD_OCEAN, DEEP_FROZEN_OCEAN -> 0.5;
            case FOREST, FLOWER_FOREST, DARK_FOREST, PALE_GARDEN -> 0.7;
            case BIRCH_FOREST, DAPPLED_FOREST, OLD_GROWTH_BIRCH_FOREST -> 0.6;
            case SAVANNA, SAVANNA_PLATEAU, DESERT, BADLANDS, WOODED_BADLANDS,
                 WINDSWEPT_SAVANNA, ERODED_BADLANDS -> 2.0;
            case SPARSE_JUNGLE, JUNGLE, BAMBOO_JUNGLE -> 0.95;
            case WINDSWEPT_HILLS, WINDSWEPT_FOREST, WINDSWEPT_GRAVELLY_HILLS, STONY_SHORE -> 0.2;
            case GROVE -> -0.2;
            case SNOWY_SLOPES -> -0.3;
            case FROZEN_PEAKS, JAGGED_PEAKS -> -0.7;
            case STONY_PEAKS -> 1.0;
            case SNOWY_BEACH -> 0.05;
            case MUSHROOM_FIELDS -> 0.9;
            case GLACIER -> -1.0;
            case ALPINE_TUNDRA, MONTANE_FOREST, CLOUD_FOREST -> 2.0;
            default -> 0.5;
        };
    }

    /**
     * Only the seven dry biomes never precipitate, and any unlisted constant defaults to true.
     */
    static boolean precipitation(PlanetBiome biome) {
        return switch (biome) {
            case SAVANNA, SAVANNA_PLATEAU, DESERT, BADLANDS, WOODED_BADLANDS,
                 WINDSWEPT_SAVANNA, ERODED_BADLANDS -> false;
            default -> true;
        };
    }

    /** Checks the precipitation side with a margin: snow judged at {@code y-8}, rain at {@code y+8}. */
    static boolean agrees(PlanetBiome biome, int y, boolean snow) {
        // A non-precipitating biome agrees exactly when no snow is wanted.
        if (!precipitation(biome)) return !snow;
        double t = temperature(biome);
        // Cooling is 0.00125 per block above y=80. Judging snow 8 blocks lower means the biome
        // must already snow there; for example, TAIGA (0.25) at y=200 gives 0.25-0.00125*112=0.11,
        // below 0.15, so it agrees.
        if (snow) return t - 0.00125 * Math.max(0, y - 8 - 80) < 0.15;
        // Rain must still hold 8 blocks higher. TAIGA passes up to y=152 (0.25-0.00125*80=0.15)
        // and fails from y=153.
        return t - 0.00125 * Math.max(0, y + 8 - 80) >= 0.15;
    }

    /** Whether the biome snows at {@code y}, without margin. */
    static boolean vanillaSnows(PlanetBiome biome, int y) {
        // Uses the same formula as agrees without the 8-block shift, so a biome can snow here yet
        // still fail agrees near its snow line.
        return precipitation(biome)
                && temperature(biome) - 0.00125 * Math.max(0, y - 80) < 0.15;
    }

    /**
     * Lets fit swap a mismatched pick for a counterpart on the other precipitation side. Both
     * switches in fit list every constant without a default, so a new constant will not compile
     * until both handle it.
     */
    enum Family {
        CONIFER, BROADLEAF, TROPICAL, GRASS, ALPINE, ROCK, DRY, SHORE, WATER, ICE, OTHER
    }

    /**
     * The cave and ocean biomes named in temperature are unlisted here and map to OTHER.
     */
    static Family family(PlanetBiome biome) {
        return switch (biome) {
            case SNOWY_PLAINS, ICE_SPIKES, PLAINS, SUNFLOWER_PLAINS, MUSHROOM_FIELDS -> Family.GRASS;
            case FROZEN_RIVER, RIVER -> Family.WATER;
            case SNOWY_TAIGA, TAIGA, OLD_GROWTH_SPRUCE_TAIGA, OLD_GROWTH_PINE_TAIGA,
                 WINDSWEPT_FOREST, GROVE, MONTANE_FOREST -> Family.CONIFER;
            case SWAMP, CHERRY_GROVE, FOREST, FLOWER_FOREST, DARK_FOREST, PALE_GARDEN,
                 BIRCH_FOREST, DAPPLED_FOREST, OLD_GROWTH_BIRCH_FOREST -> Family.BROADLEAF;
            case MANGROVE_SWAMP, SPARSE_JUNGLE, JUNGLE, BAMBOO_JUNGLE, CLOUD_FOREST -> Family.TROPICAL;
            case BEACH, STONY_SHORE, SNOWY_BEACH -> Family.SHORE;
            case MEADOW, ALPINE_TUNDRA -> Family.ALPINE;
            case SAVANNA, SAVANNA_PLATEAU, DESERT, BADLANDS, WOODED_BADLANDS,
                 WINDSWEPT_SAVANNA, ERODED_BADLANDS -> Family.DRY;
            case WINDSWEPT_HILLS, WINDSWEPT_GRAVELLY_HILLS, SNOWY_SLOPES,
                 FROZEN_PEAKS, JAGGED_PEAKS, STONY_PEAKS -> Family.ROCK;
            case GLACIER -> Family.ICE;
            default -> Family.OTHER;
        };
    }

    /** Normal land spot: free moisture choice fitted to the temperature contract. */
    static PlanetBiome land(Input in) {
        // pick chooses freely from humidity and variety; fit changes the result only when its
        // snow/rain side disagrees.
        return fit(pick(in), in);
    }

    /** River cell: rivers read snow at the water surface itself. */
    static PlanetBiome inlandWater(Input in, int surfaceY) {
        // Snow comes from airC, not height. FROZEN_RIVER has base 0.0, so it always agrees when
        // snow is wanted. RIVER (0.5) agrees for rain only while 0.5-0.00125*(surfaceY+9-80) stays
        // at least 0.15, which means surfaceY up to 351.
        boolean snow = in.airC() < 0.0;
        PlanetBiome river = snow ? PlanetBiome.FROZEN_RIVER : PlanetBiome.RIVER;
        if (agrees(river, surfaceY + 1, snow)) return river;
        // The river reads the other way at this height: render as land at the surface instead.
        Input dry = new Input(surfaceY, in.airC(), in.seaLevelC(), in.treelineC(),
                in.humidity(), in.variety(), 1000.0, in.active(), in.best(), false, in.budget());
        // The replacement column uses surfaceY as ground, shore 1000 to skip the coast branch and
        // glacier false. This lets land pick an ordinary biome judged at the water surface.
        return land(dry);
    }

    /**
     * Order matters: glacier, coast, mushroom, frost, treeline and cloud forest are tried first,
     * and only columns none of them catches reach belts.
     */
    private static PlanetBiome pick(Input in) {
        int alt = in.altitude();
        double airC = in.airC();
        double h = in.humidity();
        double v = in.variety();
        double b = in.budget();

        // The glacier flag counts only when airC is below 0; otherwise the column goes on as
        // normal ground.
        if (in.glacier() && airC < 0) return PlanetBiome.GLACIER;

        // Coasts and mushroom islands.
        if (in.shore() < 14 && alt <= 3) {
            // Coast applies when shore is under 14 and ground is at most y=66. Stony shore also
            // needs alt 2 or 3 plus active above 0.5 or variety above 0.75.
            if (airC < 0) return PlanetBiome.SNOWY_BEACH;
            if (alt >= 2 && (in.active() > 0.5 || v > 0.75)) return PlanetBiome.STONY_SHORE;
            return PlanetBiome.BEACH;
        }
        // Mushroom fields need best below -0.55, ground under y=93, variety over 0.55 and airC
        // above 8.
        if (in.best() < -0.55 && alt < 30 && v > 0.55 && airC > 8) {
            return PlanetBiome.MUSHROOM_FIELDS;
        }

        boolean dry = h < -0.4;
        if (airC < 0) {
            // Freezing with airC at or above treelineC counts as below the treeline. At budget 1,
            // ground above y=153 (alt over 90) gets the windswept trio, split by humidity at -0.4
            // and -0.05.
            if (airC >= in.treelineC()) {
                // Freezing but still below the treeline: snowy forest or open snow.
                if (alt > 90 * b) return h < -0.4 ? PlanetBiome.WINDSWEPT_GRAVELLY_HILLS
                        : h < -0.05 ? PlanetBiome.WINDSWEPT_FOREST : PlanetBiome.GROVE;
                if (v > 0.55 && h > 0 && airC < -6) return PlanetBiome.ICE_SPIKES;
                return h > -0.05 ? PlanetBiome.SNOWY_TAIGA : PlanetBiome.SNOWY_PLAINS;
            }
            // Above the treeline, ground under 70*budget stays snowy plains. Ice spikes here need
            // airC below -8, against -6 below the treeline.
            if (alt < 70 * b) return v > 0.55 && h > 0 && airC < -8
                    ? PlanetBiome.ICE_SPIKES : PlanetBiome.SNOWY_PLAINS;
            if (dry) return PlanetBiome.WINDSWEPT_GRAVELLY_HILLS;
            // Below -9 the jagged-peaks bar is variety 0.25; between -9 and -4 it rises to 0.65.
            if (airC < -9) return v > 0.25 ? PlanetBiome.JAGGED_PEAKS : PlanetBiome.FROZEN_PEAKS;
            if (airC < -4) return v > 0.65 ? PlanetBiome.JAGGED_PEAKS : PlanetBiome.SNOWY_SLOPES;
            return PlanetBiome.SNOWY_SLOPES;
        }

        // Above the treeline without frost: meadows or stony summits.
        if (airC < in.treelineC()) {
            // Not freezing but colder than treelineC leaves no trees: only stony peaks or meadow.
            if (dry || v > 0.6) return PlanetBiome.STONY_PEAKS;
            return PlanetBiome.MEADOW;
        }
        // Warm sea level with high, humid ground: cloud forest.
        if (in.seaLevelC() >= 22 && alt > 300 * b && h > 0.05) return PlanetBiome.CLOUD_FOREST;

        // Cloud forest above needs seaLevelC of at least 22, alt over 300*budget and humidity over
        // 0.05; everything else goes to belts.
        return belts(in);
    }

    /** Temperature bands; the budget {@code b} scales the altitude thresholds. */
    private static PlanetBiome belts(Input in) {
        int alt = in.altitude();
        // The bands below split t at -0.55, -0.15, 0.35 and 0.65, then split each band by humidity
        // and variety.
        double t = TallRelief.band(in.airC());
        double h = in.humidity();
        double v = in.variety();
        // high is 150 blocks at budget 1. Badlands use 0.8*high, so at budget 1 dry hot ground
        // above y=183 becomes badlands and lower dry ground becomes desert.
        double high = 150 * in.budget();

        if (t < -0.55) {
            if (v > 0.55 && h > 0) return PlanetBiome.ICE_SPIKES;
            return h > 0.05 ? PlanetBiome.SNOWY_TAIGA : PlanetBiome.SNOWY_PLAINS;
        }
        if (t < -0.15) {
            if (h > 0.35) return v > 0 ? PlanetBiome.OLD_GROWTH_SPRUCE_TAIGA
                    : PlanetBiome.OLD_GROWTH_PINE_TAIGA;
            if (h > -0.1) return PlanetBiome.TAIGA;
            return v > 0.25 ? PlanetBiome.DAPPLED_FOREST : PlanetBiome.PLAINS;
        }
        if (t < 0.35) {
            if (h > 0.55) {
                // Wet lowland at alt 4 or less (y up to 67) becomes swamp; mangrove in the hottest
                // band needs alt 3 or less.
                if (alt <= 4) return PlanetBiome.SWAMP;
                return v > 0.7 ? PlanetBiome.PALE_GARDEN : PlanetBiome.DARK_FOREST;
            }
            if (h > 0.25) {
                if (v > 0.8) return PlanetBiome.OLD_GROWTH_BIRCH_FOREST;
                if (v > 0.45) return PlanetBiome.BIRCH_FOREST;
                return v < -0.5 ? PlanetBiome.FLOWER_FOREST : PlanetBiome.FOREST;
            }
            if (h > -0.1 && alt > high) return v > 0.3 ? PlanetBiome.CHERRY_GROVE : PlanetBiome.MEADOW;
            if (v > 0.6) return PlanetBiome.SUNFLOWER_PLAINS;
            return v < -0.7 ? PlanetBiome.FLOWER_FOREST : PlanetBiome.PLAINS;
        }
        if (t < 0.65) {
            if (h > 0.35) return PlanetBiome.SPARSE_JUNGLE;
            if (h > -0.05) return v > 0.2 ? PlanetBiome.FOREST : PlanetBiome.PLAINS;
            return alt > high ? PlanetBiome.SAVANNA_PLATEAU : PlanetBiome.SAVANNA;
        }
        // Hottest band.
        if (h > 0.4) {
            if (alt <= 3) return PlanetBiome.MANGROVE_SWAMP;
            return v > 0.45 ? PlanetBiome.BAMBOO_JUNGLE : PlanetBiome.JUNGLE;
        }
        if (h > 0.05) return PlanetBiome.SPARSE_JUNGLE;
        if (h > -0.3) return PlanetBiome.SAVANNA;
        // Badlands variants split by variety at 0.4 and -0.2.
        if (alt > 0.8 * high) return v > 0.4 ? PlanetBiome.ERODED_BADLANDS
                : v > -0.2 ? PlanetBiome.WOODED_BADLANDS : PlanetBiome.BADLANDS;
        return PlanetBiome.DESERT;
    }

    /** The temperature contract: the category is free, the precipitation side is forced. */
    static PlanetBiome fit(PlanetBiome pick, Input in) {
        // Snow is wanted whenever airC is below 0, and agreement is judged one block above ground.
        boolean snow = in.airC() < 0.0;
        if (agrees(pick, in.ground() + 1, snow)) return pick;
        int alt = in.altitude();
        double b = in.budget();
        if (snow) {
            // Snow replacements keep the family's shape. Tree families become grove or snowy
            // taiga, and open ground becomes snowy slopes or plains, split at 90*budget blocks.
            return switch (family(pick)) {
                case CONIFER, BROADLEAF, TROPICAL ->
                        alt > 90 * b ? PlanetBiome.GROVE : PlanetBiome.SNOWY_TAIGA;
                case GRASS, DRY, WATER, OTHER ->
                        alt > 90 * b ? PlanetBiome.SNOWY_SLOPES : PlanetBiome.SNOWY_PLAINS;
                case ALPINE, ROCK -> PlanetBiome.SNOWY_SLOPES;
                case SHORE -> PlanetBiome.SNOWY_BEACH;
                case ICE -> PlanetBiome.GLACIER;
            };
        }
        // aboveTrees is the same airC < treelineC test pick uses. Replacements are not passed back
        // through agrees.
        boolean aboveTrees = in.airC() < in.treelineC();
        return switch (family(pick)) {
            // For example, a TAIGA pick at ground 200 with airC 2 rains judged at y=209:
            // 0.25-0.00125*129=0.089, below 0.15, so it disagrees. It becomes MONTANE_FOREST below
            // the treeline.
            case CONIFER -> aboveTrees ? PlanetBiome.ALPINE_TUNDRA : PlanetBiome.MONTANE_FOREST;
            case BROADLEAF -> aboveTrees ? PlanetBiome.ALPINE_TUNDRA
                    : in.seaLevelC() >= 22 && in.humidity() > 0
                    ? PlanetBiome.CLOUD_FOREST : PlanetBiome.MONTANE_FOREST;
            case TROPICAL -> aboveTrees ? PlanetBiome.ALPINE_TUNDRA : PlanetBiome.CLOUD_FOREST;
            case GRASS, OTHER -> aboveTrees ? PlanetBiome.ALPINE_TUNDRA
                    : in.humidity() > 0 ? PlanetBiome.MONTANE_FOREST : PlanetBiome.SAVANNA_PLATEAU;
            case ALPINE, ROCK, DRY -> PlanetBiome.ALPINE_TUNDRA;
            case SHORE -> PlanetBiome.BEACH;
            case WATER -> PlanetBiome.RIVER;
            case ICE -> PlanetBiome.GLACIER;
        };
    }

}
