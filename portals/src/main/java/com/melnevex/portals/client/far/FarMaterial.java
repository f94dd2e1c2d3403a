/*
 * Maps a planet biome and a tile's height and flags to the block sprite that a far-terrain cell is
 * drawn with. The methods `ground` and `floor` choose the top material for dry land and for a
 * water bed, and both reach the shared `surface` table. `side` then gives the cliff face under
 * that top, and `tint` gives the vertex colour for the material's sprite.
 */
package com.melnevex.portals.client.far;

import com.melnevex.portals.dim.planet.PlanetBiome;

import net.minecraft.resources.Identifier;

/**
 * The block texture a far-terrain cell is drawn with. The declaration order is the material code
 * the mesh stores and the row order of {@link FarMaterialTextures}.
 */
public enum FarMaterial {
    GRASS("grass_block_top", true),
    DIRT("dirt", false),
    STONE("stone", false),
    SAND("sand", false),
    RED_SAND("red_sand", false),
    TERRACOTTA("terracotta", false),
    GRAVEL("gravel", false),
    SNOW("snow", false),
    MUD("mud", false),
    PODZOL("podzol_top", false),
    MYCELIUM("mycelium_top", false),
    WATER("water_still", true);

    /** Badlands ground above this height shows terracotta, below it red sand. */
    static final int TERRACOTTA_FROM = 72;

    /** The block atlas sprite. */
    final Identifier sprite;
    /** Whether the sprite is grey and takes the biome colour, like grass and water do in the world. */
    final boolean tinted;

    FarMaterial(String texture, boolean tinted) {
        // The sprite sits in the default namespace under "block/", so GRASS resolves to
        // block/grass_block_top.
        this.sprite = Identifier.withDefaultNamespace("block/" + texture);
        this.tinted = tinted;
    }

    /** The vertex colour for a palette colour: tinted sprites take it, the others show their own colour. */
    int tint(int paletteRgb) {
        // White vertex colour leaves an untinted sprite's own colours unchanged.
        return tinted ? paletteRgb : 0xFFFFFF;
    }

    /** The material of a cliff face under this top. */
    FarMaterial side() {
        return switch (this) {
            // Cliffs under grassy or muddy tops show dirt, and cliffs under snow show stone; every
            // other top continues down its own face.
            case GRASS, PODZOL, MYCELIUM, MUD -> DIRT;
            case SNOW -> STONE;
            default -> this;
        };
    }

    /** The top of dry ground: snow and bare rock by the flags (as {@link FarPalette#ground}), else the biome's surface. */
    static FarMaterial ground(PlanetBiome biome, int flags, int ground) {
        // Airless regolith ignores the flags, so it never shows snow or bare stone.
        if (biome == PlanetBiome.AIRLESS_REGOLITH) return GRAVEL;
        // Bit 1 is tested before bit 2, so flags 3 gives SNOW.
        if ((flags & 1) != 0) return SNOW;
        if ((flags & 2) != 0) return STONE;
        return surface(biome.surface, ground);
    }

    /** The bed under water, from the surface of the floor biome with the given ordinal (or the tile's own). */
    static FarMaterial floor(PlanetBiome biome, int floorOrdinal, int ground) {
        if (biome == PlanetBiome.AIRLESS_REGOLITH) return GRAVEL;
        PlanetBiome[] all = PlanetBiome.values();
        // An ordinal out of range, such as -1, falls back to the tile's own biome.
        PlanetBiome floor = floorOrdinal >= 0 && floorOrdinal < all.length ? all[floorOrdinal] : biome;
        return switch (floor.surface) {
            // Under water, grass, podzol and mycelium beds become dirt, while mud stays MUD.
            case GRASS, PODZOL, MYCELIUM -> DIRT;
            default -> surface(floor.surface, ground);
        };
    }

    private static FarMaterial surface(PlanetBiome.Surface surface, int ground) {
        // With no default branch, this switch stops compiling if a Surface constant is added
        // without a case.
        return switch (surface) {
            case GRASS -> GRASS;
            case PODZOL -> PODZOL;
            case MYCELIUM -> MYCELIUM;
            case MUD -> MUD;
            case SAND, SEA_SAND -> SAND;
            // At ground 72 this gives TERRACOTTA, and at 71 it gives RED_SAND.
            case BADLANDS -> ground >= TERRACOTTA_FROM ? TERRACOTTA : RED_SAND;
            case SNOW -> SNOW;
            case STONE -> STONE;
            case GRAVEL, SEA_GRAVEL, RIVER_BED -> GRAVEL;
        };
    }
}
