package com.melnevex.portals.client.far;

import com.melnevex.portals.dim.planet.PlanetBiome;

/**
 * The flat colours of the far terrain.
 *
 * <p>Land tiles take a colour from their biome, dug or submerged floors from the material of their
 * floor biome, and water surfaces a tint per biome. Airless ground keeps the biome's map colour.
 */
public final class FarPalette {

    private FarPalette() {
    }

    // Generic biome colours, packed as 0xRRGGBB.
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

    /** The top colour of a land tile; flag bit 1 makes it snow, bit 2 pulls it toward rock. */
    public static int ground(PlanetBiome biome, int flags) {
        // Airless ground ignores both flags, so it never shows snow or rock.
        if (biome == PlanetBiome.AIRLESS_REGOLITH) return biome.mapColor;
        // Snow takes precedence over the rock bit: with both bits set, the result is pure SNOW.
        if ((flags & 1) != 0) return SNOW;
        int land = land(biome);
        // A weight of 0.75 leaves a quarter of the biome colour under the rock.
        if ((flags & 2) != 0) land = mix(land, ROCK, 0.75);
        return land;
    }

    /**
     * The top colour of a floor, from the surface material of the biome with the given ordinal;
     * an out-of-range ordinal falls back to the tile's own biome.
     */
    public static int floor(PlanetBiome biome, int floorOrdinal) {
        if (biome == PlanetBiome.AIRLESS_REGOLITH) return biome.mapColor;
        PlanetBiome[] all = PlanetBiome.values();
        // The ordinal comes from a byte, so values at or above the biome count fall back to the
        // tile's own biome instead of throwing.
        PlanetBiome floor = floorOrdinal >= 0 && floorOrdinal < all.length ? all[floorOrdinal] : biome;
        return material(floor.surface, floor);
    }

    /** The tint of the water surface. */
    public static int water(PlanetBiome biome) {
        return switch (biome) {
            case AIRLESS_REGOLITH -> biome.mapColor;
            case WARM_OCEAN -> 0x43D5EE;
            case LUKEWARM_OCEAN, DEEP_LUKEWARM_OCEAN -> 0x45ADF2;
            case COLD_OCEAN, DEEP_COLD_OCEAN -> 0x3D57D6;
            case FROZEN_OCEAN, DEEP_FROZEN_OCEAN, FROZEN_RIVER -> 0x3938C9;
            case SWAMP -> 0x617B64;
            case MANGROVE_SWAMP -> 0x3A7A6A;
            // The default tint covers rivers, plain oceans and every land biome; land vertices
            // need a tint too because the surface computes one for every vertex.
            default -> 0x3F76E4;
        };
    }

    /** The land colour of a biome, in RGB; biomes without their own fall back to their surface material. */
    private static int land(PlanetBiome biome) {
        return switch (biome) {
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
            case SWAMP -> SWAMP;
            case MANGROVE_SWAMP -> mix(SWAMP, FOREST, 0.5);
            case DAPPLED_FOREST -> mix(FOREST, TAIGA, 0.5);
            case WINDSWEPT_HILLS -> mix(GRASS, ROCK, 0.35);
            case WOODED_BADLANDS -> mix(0xB4643A, SAVANNA, 0.4);
            // Any biome not listed here gets its colour from its surface material, so a new biome
            // needs no entry to get a colour.
            default -> material(biome.surface, biome);
        };
    }

    /** A surface material's top colour, in RGB. */
    private static int material(PlanetBiome.Surface surface, PlanetBiome biome) {
        return switch (surface) {
            // Grass starts from the biome's darkened map colour, pulled toward plain grass.
            case GRASS -> mix(scale(biome.mapColor, 0.8), GRASS, 0.4);
            case MYCELIUM -> 0x74666F;
            case PODZOL -> mix(TAIGA, 0x5A3D1C, 0.3);
            case SNOW -> SNOW;
            case SAND -> SAND;
            case BADLANDS -> 0xB4643A;
            case RIVER_BED -> 0x8A8272;
            case MUD -> 0x3E3833;
            case SEA_SAND -> 0xC4B98A;
            case SEA_GRAVEL -> 0x77736D;
            case GRAVEL -> 0x86817D;
            case STONE -> ROCK;
        };
    }

    /** Linear blend of two RGB colours; {@code t} runs 0 (a) to 1 (b). */
    public static int mix(int a, int b, double t) {
        // Each channel is blended and rounded on its own, so no channel carries into the next.
        // Example: mix(0x000000, 0xFFFFFF, 0.5) gives 128 per channel, 0x808080. A t outside 0..1
        // is not clamped and can push a channel past 255 into its neighbour.
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int c = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | c;
    }

    /** Scales an RGB colour's channels, clamped to range. */
    public static int scale(int argb, double k) {
        // The clamp keeps each channel within 0..255 for any k, so a factor above 1 saturates at
        // 255 instead of spilling into the next channel. Any alpha byte in the input is dropped.
        int r = (int) Math.clamp(((argb >> 16) & 0xFF) * k, 0, 255);
        int g = (int) Math.clamp(((argb >> 8) & 0xFF) * k, 0, 255);
        int c = (int) Math.clamp((argb & 0xFF) * k, 0, 255);
        return (r << 16) | (g << 8) | c;
    }
}
