package com.melnevex.portals.map;

import com.melnevex.portals.dim.planet.PlanetMap;

import java.util.Locale;

/** Climate zones and precipitation bands of a planet map, with the thresholds that split them. */
public final class MapClimate {
    private MapClimate() {}

    /** A wetness below this is desert; between it and {@link #STEPPE} is steppe. */
    static final double DESERT = -0.35;
    static final double STEPPE = -0.12;
    /** Air °C at or above which a land column is tropical. */
    static final double TROPICAL_C = 20.0;
    /** Air °C at or above which a land column is temperate rather than boreal. */
    static final double TEMPERATE_C = 8.0;

    /** One climate zone per map column. */
    public enum Zone {
        OPEN_SEA,
        SEA_ICE,
        ICE_CAP,
        TUNDRA,
        BOREAL,
        TEMPERATE,
        STEPPE,
        DESERT,
        TROPICAL;

        /** The lowercase name of the zone. */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** The climate zone of map sample {@code (i, j)}. */
    public static Zone zone(PlanetMap map, int i, int j) {
        // This takes precedence over water and ice, so every column of an airless world is desert.
        if (map.environment().vacuum()) return Zone.DESERT; // airless worlds read as desert
        // Without climate fields only water and land can be told apart.
        if (map.climate == null) return map.waterAt(i, j) ? Zone.OPEN_SEA : Zone.TEMPERATE;
        return zone(map.waterAt(i, j), map.airC(i, j), map.seaC(i, j), map.wetness(i, j),
                map.iceAt(i, j), map.fromEquator(j));
    }

    /** The classification rule over plain numbers. Bit 1 of {@code ice} marks land ice, bit 2 sea ice. */
    public static Zone zone(boolean water, double airC, double seaC, double wetness, int ice,
                            double fromEquator) {
        // Water is open sea only when it is not flagged as sea ice and is not at or below -1 °C; a
        // NaN sea temperature counts as open.
        if (water) return (ice & 2) == 0 && !(seaC <= -1.0)
                ? Zone.OPEN_SEA : Zone.SEA_ICE;
        if ((ice & 1) != 0) return Zone.ICE_CAP;
        // Below the treeline cold decides the zone before wetness does.
        if (airC < PlanetMap.treelineC(fromEquator)) return airC < -12.0 ? Zone.ICE_CAP : Zone.TUNDRA;
        if (wetness < DESERT) return Zone.DESERT;
        if (wetness < STEPPE) return Zone.STEPPE;
        // Temperature picks the zone only once the column has passed the wetness tests, so a hot
        // dry column is desert, not tropical.
        if (airC >= TROPICAL_C) return Zone.TROPICAL;
        return airC >= TEMPERATE_C ? Zone.TEMPERATE : Zone.BOREAL;
    }

    /** Precipitation band of a wetness value. */
    public enum Rain {
        ARID, DRY, MODERATE, WET, VERY_WET;
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    public static Rain rain(double wetness) {
        // These bands are fixed independently of DESERT and STEPPE, so a column can be steppe
        // while its rain reads dry or moderate.
        if (wetness < -0.5) return Rain.ARID;
        if (wetness < -0.15) return Rain.DRY;
        if (wetness < 0.2) return Rain.MODERATE;
        return wetness < 0.55 ? Rain.WET : Rain.VERY_WET;
    }

}
