package com.melnevex.portals.client.far;

import com.melnevex.portals.dim.planet.PlanetBiome;

/**
 * Deterministic, texture-free colours for the far-terrain preview: natural surfaces map to
 * hand-picked tones, floors defer to the biome's own surface material, and water takes a tint
 * chosen by its biome.
 */
public final class FarPalette {
    public static final int SNOW = 0xE9EFF3;
    public static final int ROCK = 0x7C7872;
    public static final int SAND = 0xD8CC98;
    private static final int GRASS = 0x7DA64F;
    private static final int FOREST = 0x3E6A2A;
    private static final int BIRCH = 0x55803A;
    private static final int DARK_FOREST = 0x2E4A1C;
    private static final int TAIGA = 0x3C5E3D;
    private static final int JUNGLE = 0x3A7A1E;
    private static final int SAVANNA = 0xA69A55;
    private static final int SWAMP = 0x4F5E33;

    private FarPalette() {}

    /** The solid surface colour of one cell: snow when flag 1 is set, else the biome's own tone,
     *  blended mostly to rock when flag 2 is set. */
    public static int ground(PlanetBiome biome, int flags) {
        // Flag 1 (snow) is checked first and wins over flag 2 (rock).
        if ((flags & 1) != 0) {
            return SNOW;
        }
        int own = land(biome);
        return (flags & 2) != 0 ? mix(own, ROCK, 0.75) : own;
    }

    /** The tone under standing water, by the floor biome's {@link PlanetBiome.Surface}; an
     *  out-of-range ordinal falls back to {@code biome}. */
    public static int floor(PlanetBiome biome, int floorOrdinal) {
        PlanetBiome[] biomes = PlanetBiome.values();
        // A floor ordinal outside the enum range falls back to the cell's own biome instead of
        // throwing.
        PlanetBiome floor = floorOrdinal >= 0 && floorOrdinal < biomes.length ? biomes[floorOrdinal] : biome;
        return material(floor.surface, floor);
    }

    /** The water tint for a biome. */
    public static int water(PlanetBiome biome) {
        return switch (biome) {
            case WARM_OCEAN -> 0x43D5EE;
            case LUKEWARM_OCEAN, DEEP_LUKEWARM_OCEAN -> 0x45ADF2;
            case COLD_OCEAN, DEEP_COLD_OCEAN -> 0x3D57D6;
            case FROZEN_OCEAN, DEEP_FROZEN_OCEAN, FROZEN_RIVER -> 0x3938C9;
            case SWAMP -> 0x617B64;
            case MANGROVE_SWAMP -> 0x3A7A6A;
            default -> 0x3F76E4;
        };
    }

    private static int land(PlanetBiome biome) {
        return switch (biome) {
            case SWAMP -> SWAMP;
            case MANGROVE_SWAMP -> mix(SWAMP, FOREST, 0.5);
            case PLAINS, SUNFLOWER_PLAINS, MEADOW -> GRASS;
            case FOREST, FLOWER_FOREST, WINDSWEPT_FOREST -> FOREST;
            case BIRCH_FOREST, OLD_GROWTH_BIRCH_FOREST -> BIRCH;
            case DARK_FOREST -> DARK_FOREST;
            case TAIGA, OLD_GROWTH_PINE_TAIGA, OLD_GROWTH_SPRUCE_TAIGA -> TAIGA;
            case SNOWY_TAIGA -> mix(TAIGA, SNOW, 0.6);
            case SNOWY_PLAINS, GROVE -> mix(GRASS, SNOW, 0.85);
            case JUNGLE, BAMBOO_JUNGLE -> JUNGLE;
            case SPARSE_JUNGLE -> mix(JUNGLE, GRASS, 0.5);
            case SAVANNA, SAVANNA_PLATEAU, WINDSWEPT_SAVANNA -> SAVANNA;
            case CHERRY_GROVE -> mix(GRASS, 0xE8A0C8, 0.45);
            case PALE_GARDEN -> 0x8E958A;
            case DAPPLED_FOREST -> mix(FOREST, TAIGA, 0.5);
            case WINDSWEPT_HILLS -> mix(GRASS, ROCK, 0.35);
            case WOODED_BADLANDS -> mix(0xB4643A, SAVANNA, 0.4);
            // Biomes that have no hand-picked tone use their surface material.
            default -> material(biome.surface, biome);
        };
    }

    private static int material(PlanetBiome.Surface surface, PlanetBiome biome) {
        // This switch lists every Surface constant and has no default, so adding a constant to the
        // enum makes it fail to compile until a colour is chosen.
        return switch (surface) {
            // The biome's map colour is darkened to 80% before a 40% blend towards grass.
            case GRASS -> mix(scale(biome.mapColor, 0.8), GRASS, 0.4);   // map colour damped towards grass
            case PODZOL -> mix(TAIGA, 0x5A3D1C, 0.3);
            case MUD -> 0x3E3833;
            case SAND -> SAND;
            case BADLANDS -> 0xB4643A;
            case SNOW -> SNOW;
            case STONE -> ROCK;
            case RIVER_BED -> 0x8A8272;
            case SEA_SAND -> 0xC4B98A;
            case SEA_GRAVEL -> 0x77736D;
            case MYCELIUM -> 0x74666F;
            case GRAVEL -> 0x86817D;
        };
    }

    /** A linear RGB blend: {@code t} of the way from {@code a} to {@code b}. */
    public static int mix(int a, int b, double t) {
        // Each channel is blended and rounded on its own; the result has no alpha byte.
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** The colour at diffuse factor {@code light}. */
    public static int scale(int rgb, double light) {
        // Each channel is clamped to 0–255, so a factor above 1 saturates a channel instead of
        // letting it spill into the next.
        int r = (int) Math.clamp(((rgb >> 16) & 0xFF) * light, 0, 255);
        int g = (int) Math.clamp(((rgb >> 8) & 0xFF) * light, 0, 255);
        int b = (int) Math.clamp((rgb & 0xFF) * light, 0, 255);
        return (r << 16) | (g << 8) | b;
    }
}
