/*
 * Builds, once at class load, a fixed table from each listed planet biome to its woodland,
 * reachable both by the biome constant and by the biome's id. Each grove holds a tree count per
 * chunk, a size factor, a bee chance and a weighted species list. Callers look up a grove, then
 * pass a uniform random value to pick or hardy to choose a species. Biomes missing from the table
 * give null from both lookups.
 */
package com.melnevex.portals.dim.planet.flora;

import com.melnevex.portals.dim.planet.PlanetBiome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The woodlands of each planet biome.
 *
 * <p>A grove is a weighted species mix, a per-chunk density, a size factor
 * and a bee chance, keyed by planet biome and by its id.</p>
 */
public final class Groves {

    /**
     * Weights need not sum to one, because pick scales the random value by their total.
     */
    public record Grove(double perChunk, List<Pick> mix, double size, double bees) {

        /** Picks a species from the weighted mix for a uniform value in [0, 1). */
        public Species pick(double u) {
            double total = 0;
            for (Pick p : mix) {
                total += p.weight();
            }
            // For FOREST (oak 0.65, birch 0.35) and u = 0.7, at starts at 0.7. Subtracting 0.65
            // leaves 0.05, which is not below zero, and subtracting 0.35 then goes negative, so
            // birch is chosen.
            double at = u * total;
            for (Pick p : mix) {
                at -= p.weight();
                if (at < 0) {
                    return p.species();
                }
            }
            // Reached when rounding or zero weights leave at not below zero after the last pick.
            // The mix must be non-empty, or getLast throws.
            return mix.getLast().species();
        }

        /** The same mix, keeping only the species that shrug at winter. */
        public Species hardy(double u) {
            List<Pick> hardy = mix.stream().filter(p -> p.species().hardy()).toList();
            // Wraps the hardy picks in a temporary grove so they keep their relative weights. If
            // none are hardy, fir is returned whatever u is, as in FOREST.
            return hardy.isEmpty() ? Species.FIR : new Grove(perChunk, hardy, size, bees).pick(u);
        }
    }

    public record Pick(Species species, double weight) {}

    private static final Map<PlanetBiome, Grove> GROVES = new EnumMap<>(PlanetBiome.class);
    private static final Map<Identifier, Grove> BY_ID = new HashMap<>();

    /**
     * The mix alternates species and weight and must have even length. Weights may be any Number,
     * so integers such as 1 work.
     */
    private static void put(PlanetBiome biome, double perChunk, double size, double bees, Object... mix) {
        List<Pick> picks = new ArrayList<>();
        for (int i = 0; i < mix.length; i += 2) {
            picks.add(new Pick((Species) mix[i], ((Number) mix[i + 1]).doubleValue()));
        }
        Grove grove = new Grove(perChunk, List.copyOf(picks), size, bees);
        GROVES.put(biome, grove);
        // Registering the same biome twice replaces its earlier grove in both maps.
        BY_ID.put(biome.id, grove);
    }

    static {
        Species o = Species.OAK, b = Species.BIRCH, s = Species.SPRUCE,
                pn = Species.PINE, f = Species.FIR;

        // Each row reads: biome, trees per chunk, size factor, bee chance, then species and weight
        // pairs.
        put(PlanetBiome.FOREST, 9.0, 1.0, 0.002, o, 0.65, b, 0.35);
        put(PlanetBiome.FLOWER_FOREST, 6.0, 1.0, 0.02, o, 0.60, b, 0.40);
        put(PlanetBiome.BIRCH_FOREST, 9.0, 1.0, 0.002, b, 1.0);
        put(PlanetBiome.OLD_GROWTH_BIRCH_FOREST, 9.0, 1.25, 0.002, b, 1.0);
        put(PlanetBiome.DARK_FOREST, 13.0, 1.0, 0.0,
                Species.DARK_OAK, 0.70, o, 0.15, b, 0.15);

        put(PlanetBiome.PLAINS, 0.06, 1.0, 0.05, o, 1.0);
        put(PlanetBiome.SUNFLOWER_PLAINS, 0.06, 1.0, 0.05, o, 1.0);
        put(PlanetBiome.MEADOW, 0.25, 1.0, 0.10, o, 0.5, b, 0.5);
        put(PlanetBiome.CHERRY_GROVE, 8.0, 1.0, 0.05, Species.CHERRY, 1.0);
        put(PlanetBiome.SWAMP, 2.5, 1.0, 0.0, Species.SWAMP_OAK, 1.0);
        put(PlanetBiome.DAPPLED_FOREST, 8.0, 1.0, 0.0, Species.POPLAR, 0.75, s, 0.25);
        put(PlanetBiome.WOODED_BADLANDS, 3.0, 0.9, 0.0, o, 1.0);

        put(PlanetBiome.TAIGA, 9.0, 1.0, 0.0, s, 0.7, pn, 0.3);
        put(PlanetBiome.SNOWY_TAIGA, 8.0, 1.0, 0.0, s, 0.8, pn, 0.2);
        put(PlanetBiome.OLD_GROWTH_SPRUCE_TAIGA, 10.0, 1.3, 0.0, s, 1.0);
        put(PlanetBiome.OLD_GROWTH_PINE_TAIGA, 10.0, 1.2, 0.0, pn, 0.5, s, 0.5);
        put(PlanetBiome.SNOWY_PLAINS, 0.15, 1.0, 0.0, s, 1.0);  // occasional lone spruce
        put(PlanetBiome.ICE_SPIKES, 0.05, 1.0, 0.0, s, 1.0);

        put(PlanetBiome.GROVE, 7.0, 1.0, 0.0, f, 0.6, s, 0.4);
        put(PlanetBiome.MONTANE_FOREST, 9.0, 1.0, 0.0, f, 0.5, s, 0.5);
        put(PlanetBiome.WINDSWEPT_HILLS, 0.6, 0.9, 0.0, s, 0.5, o, 0.5);
        put(PlanetBiome.WINDSWEPT_GRAVELLY_HILLS, 0.6, 0.9, 0.0, s, 0.5, o, 0.5);
        put(PlanetBiome.WINDSWEPT_FOREST, 7.0, 1.0, 0.0, s, 0.6, o, 0.4);
        put(PlanetBiome.ALPINE_TUNDRA, 0.8, 1.0, 0.0, f, 0.5, s, 0.5);

        put(PlanetBiome.SAVANNA, 1.2, 1.0, 0.0, Species.ACACIA, 0.8, o, 0.2);
        put(PlanetBiome.SAVANNA_PLATEAU, 1.2, 1.0, 0.0, Species.ACACIA, 0.8, o, 0.2);
        put(PlanetBiome.WINDSWEPT_SAVANNA, 1.0, 0.9, 0.0, Species.ACACIA, 0.8, o, 0.2);

        put(PlanetBiome.JUNGLE, 14.0, 1.0, 0.0, Species.JUNGLE, 1.0);
        put(PlanetBiome.SPARSE_JUNGLE, 2.5, 1.0, 0.0, Species.JUNGLE, 0.8, o, 0.2);
        put(PlanetBiome.BAMBOO_JUNGLE, 5.0, 0.9, 0.0, Species.JUNGLE, 0.7, o, 0.3);
        put(PlanetBiome.CLOUD_FOREST, 12.0, 0.85, 0.0, Species.JUNGLE, 0.7, o, 0.3);

        put(PlanetBiome.RIVER, 0.3, 1.0, 0.0, o, 0.5, b, 0.3, Species.SWAMP_OAK, 0.2);
        put(PlanetBiome.FROZEN_RIVER, 0.3, 1.0, 0.0, s, 1.0);
    }

    private Groves() {
    }

    /** The grove a planet biome supports, or null. */
    public static @Nullable Grove of(PlanetBiome biome) {
        return GROVES.get(biome);
    }

    /** The grove for a planet biome id, or null. */
    public static @Nullable Grove of(Identifier biome) {
        return BY_ID.get(biome);
    }
}
