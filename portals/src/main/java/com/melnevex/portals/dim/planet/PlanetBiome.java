/*
 * Lists the biomes a planet can use, each with an identifier, a surface material, a packed colour
 * and the first generation it appears in. String-path constants get the minecraft namespace and
 * generation 1. Identifier constants get generation 3, including those built by melneVex and
 * SULFUR_CAVES. forGeneration filters the constants by generation, and forProfile sends airless
 * profiles to a single biome instead.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.space.celestial.SurfaceProfile;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Biomes a planet can generate, each with its surface material and map colour. */
public enum PlanetBiome {
    // Earth-analog surfaces
    SNOWY_PLAINS("snowy_plains", Surface.GRASS, 0xF0F4F8), ICE_SPIKES("ice_spikes", Surface.SNOW, 0xB4DCF0),
    SNOWY_TAIGA("snowy_taiga", Surface.GRASS, 0xC8D8D0), TAIGA("taiga", Surface.GRASS, 0x3E6E58),
    OLD_GROWTH_SPRUCE_TAIGA("old_growth_spruce_taiga", Surface.PODZOL, 0x55644A), OLD_GROWTH_PINE_TAIGA("old_growth_pine_taiga", Surface.PODZOL, 0x59663C),
    PLAINS("plains", Surface.GRASS, 0x8DB360), SUNFLOWER_PLAINS("sunflower_plains", Surface.GRASS, 0xB5DB88),
    MEADOW("meadow", Surface.GRASS, 0x9CC87A), FOREST("forest", Surface.GRASS, 0x2E7D32),
    FLOWER_FOREST("flower_forest", Surface.GRASS, 0x2D8E49), BIRCH_FOREST("birch_forest", Surface.GRASS, 0x307444),
    DARK_FOREST("dark_forest", Surface.GRASS, 0x40511A), CHERRY_GROVE("cherry_grove", Surface.GRASS, 0xE8A0C8),
    SWAMP("swamp", Surface.GRASS, 0x4C763C), SAVANNA("savanna", Surface.GRASS, 0xBDB25F),
    SAVANNA_PLATEAU("savanna_plateau", Surface.GRASS, 0xA79D64), SPARSE_JUNGLE("sparse_jungle", Surface.GRASS, 0x628B17),
    JUNGLE("jungle", Surface.GRASS, 0x537B09), BAMBOO_JUNGLE("bamboo_jungle", Surface.GRASS, 0x768E14),
    MANGROVE_SWAMP("mangrove_swamp", Surface.MUD, 0x67352B), DESERT("desert", Surface.SAND, 0xFA9418),
    BADLANDS("badlands", Surface.BADLANDS, 0xD94515), WOODED_BADLANDS("wooded_badlands", Surface.BADLANDS, 0xB09765),
    // Elevation belts and shores
    WINDSWEPT_HILLS("windswept_hills", Surface.GRASS, 0x707870), WINDSWEPT_SAVANNA("windswept_savanna", Surface.GRASS, 0xE5DA87),
    GROVE("grove", Surface.GRASS, 0x88BB88), SNOWY_SLOPES("snowy_slopes", Surface.SNOW, 0xDDE8EE),
    FROZEN_PEAKS("frozen_peaks", Surface.SNOW, 0xA0A0FF), JAGGED_PEAKS("jagged_peaks", Surface.SNOW, 0xDCDCDC),
    STONY_PEAKS("stony_peaks", Surface.STONE, 0x888888), BEACH("beach", Surface.SAND, 0xFADE55),
    SNOWY_BEACH("snowy_beach", Surface.SAND, 0xFAF0C0), STONY_SHORE("stony_shore", Surface.STONE, 0xA2A284),
    RIVER("river", Surface.RIVER_BED, 0x3060F0), FROZEN_RIVER("frozen_river", Surface.RIVER_BED, 0xA0A0FF),
    // Vanilla surface seas
    WARM_OCEAN("warm_ocean", Surface.SEA_SAND, 0x0080C0), LUKEWARM_OCEAN("lukewarm_ocean", Surface.SEA_SAND, 0x0060B0),
    DEEP_LUKEWARM_OCEAN("deep_lukewarm_ocean", Surface.SEA_SAND, 0x004090), OCEAN("ocean", Surface.SEA_GRAVEL, 0x0040A0),
    DEEP_OCEAN("deep_ocean", Surface.SEA_GRAVEL, 0x002070), COLD_OCEAN("cold_ocean", Surface.SEA_GRAVEL, 0x203880),
    DEEP_COLD_OCEAN("deep_cold_ocean", Surface.SEA_GRAVEL, 0x182860), FROZEN_OCEAN("frozen_ocean", Surface.SEA_GRAVEL, 0x7070D6),
    DEEP_FROZEN_OCEAN("deep_frozen_ocean", Surface.SEA_GRAVEL, 0x404090), MUSHROOM_FIELDS("mushroom_fields", Surface.MYCELIUM, 0xA87BA8),
    PALE_GARDEN("pale_garden", Surface.GRASS, 0x8E9A8C), DAPPLED_FOREST("dappled_forest", Surface.PODZOL, 0x4F7446),
    OLD_GROWTH_BIRCH_FOREST("old_growth_birch_forest", Surface.GRASS, 0x4C8C58), WINDSWEPT_FOREST("windswept_forest", Surface.GRASS, 0x5A7A5A),
    WINDSWEPT_GRAVELLY_HILLS("windswept_gravelly_hills", Surface.GRAVEL, 0x8C8C84), ERODED_BADLANDS("eroded_badlands", Surface.BADLANDS, 0xE05A1E),
    LUSH_CAVES("lush_caves", Surface.STONE, 0x5C8C3A), DRIPSTONE_CAVES("dripstone_caves", Surface.STONE, 0x7A5A48),
    /**
     * These deep and mountain entries use the Identifier constructor, so they only appear from
     * generation 3. Names such as TWILIGHT_SEA do not end in _OCEAN, so isSea returns false for
     * them.
     */
    DEEP_DARK("deep_dark", Surface.STONE, 0x10252A), TWILIGHT_SEA(melneVex("twilight_sea"), Surface.SEA_GRAVEL, 0x12306A),
    MIDNIGHT_SEA(melneVex("midnight_sea"), Surface.SEA_GRAVEL, 0x0A1234),
    // The deep legend, from the continental floor downward
    CONTINENTAL_SLOPE(melneVex("continental_slope"), Surface.SEA_GRAVEL, 0x3A5270), ABYSSAL_PLAIN(melneVex("abyssal_plain"), Surface.MUD, 0x243048),
    VENT_FIELD(melneVex("vent_field"), Surface.STONE, 0x8A3C22), HADAL_TRENCH(melneVex("hadal_trench"), Surface.MUD, 0x080A1C),
    DEEP_CAVERNS(melneVex("deep_caverns"), Surface.STONE, 0x6E5E4C), HOT_DEEP(melneVex("hot_deep"), Surface.STONE, 0xB0622C),
    MAGMA_REACH(melneVex("magma_reach"), Surface.STONE, 0xE0401A), OCEANIC_CRUST(melneVex("oceanic_crust"), Surface.STONE, 0x2C3038),
    /**
     * SULFUR_CAVES has a minecraft namespace but is built through the Identifier constructor, so
     * it still starts at generation 3.
     */
    SULFUR_CAVES(Identifier.withDefaultNamespace("sulfur_caves"), Surface.STONE, 0xC8B838),
    GLACIER(melneVex("glacier"), Surface.SNOW, 0xE6F2FF), ALPINE_TUNDRA(melneVex("alpine_tundra"), Surface.GRAVEL, 0x9C9E78),
    MONTANE_FOREST(melneVex("montane_forest"), Surface.PODZOL, 0x3C5C44), CLOUD_FOREST(melneVex("cloud_forest"), Surface.GRASS, 0x2C7050),
    /**
     * forGeneration leaves this biome out, so it is reachable only through forProfile.
     */
    AIRLESS_REGOLITH(melneVex("airless_regolith"), Surface.GRAVEL, 0x86817D);

    /**
     * Because this is a compile-time constant string, melneVex can read it while the enum
     * constants above are being built, before other static fields are set.
     */
    public static final String HARD_HOOF = "melnevex_portals";

    /** Path part of {@link #id}. */
    public final String vanillaPath;
    public final Identifier id;

    /** First generation in which the biome can be distributed. */
    public final int firstGeneration;
    public final Surface surface;
    /**
     * The colour is packed as a 24-bit hex value, for example 0x8DB360 for PLAINS.
     */
    public final int mapColor;

    PlanetBiome(String vanillaPath, Surface surface, int mapColor) {
        this.vanillaPath = vanillaPath;
        this.id = Identifier.withDefaultNamespace(vanillaPath);
        this.firstGeneration = 1;
        this.surface = surface;
        this.mapColor = mapColor;
    }

    private static Identifier melneVex(String path) {
        return Identifier.fromNamespaceAndPath(HARD_HOOF, path);
    }

    PlanetBiome(Identifier id, Surface surface, int mapColor) {
        this.vanillaPath = id.getPath();
        this.id = id;
        this.firstGeneration = 3;
        this.surface = surface;
        this.mapColor = mapColor;
    }

    public enum Surface {
        GRASS, PODZOL, MUD, SAND, BADLANDS, SNOW, STONE, RIVER_BED, SEA_SAND, SEA_GRAVEL, MYCELIUM, GRAVEL
    }

    /** Sea biomes: names ending in {@code _OCEAN}, plus {@link #OCEAN}. */
    public boolean isSea() {
        // WARM_OCEAN and DEEP_FROZEN_OCEAN match the suffix. OCEAN has no underscore before the
        // word, so it needs the explicit check.
        return name().endsWith("_OCEAN") || this == OCEAN;
    }

    public String translationKey() {
        // For example, PLAINS gives "biome.minecraft.plains" and GLACIER gives
        // "biome.melnevex_portals.glacier".
        return "biome." + id.getNamespace() + "." + id.getPath();
    }

    /** Biomes available in a generation, excluding the airless zone; generations below 2 count as 2. */
    public static List<PlanetBiome> forGeneration(int generation) {
        // Generations 0 and 1 are raised to 2. Since firstGeneration is only 1 or 3, eras 1 and 2
        // yield the generation-1 biomes, and 3 or above adds the rest.
        int era = Math.max(generation, 2);
        // The list keeps declaration order and cannot be modified.
        return Arrays.stream(values())
                .filter(b -> b != AIRLESS_REGOLITH)
                .filter(b -> b.firstGeneration <= era)
                .toList();
    }

    /** The surface biomes for a generation and profile: airless profiles get only {@link #AIRLESS_REGOLITH},
     * others {@link #forGeneration}. */
    public static List<PlanetBiome> forProfile(int generation,
                                                        com.melnevex.core.space.celestial.SurfaceProfile profile) {
        // Both branches return lists that cannot be modified.
        return profile.airless()
                ? List.of(AIRLESS_REGOLITH)
                : forGeneration(generation);
    }
}
