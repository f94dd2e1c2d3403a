/*
 * Declares two deferred registers under the "melnevex_portals" namespace, one for placement
 * modifier types and one for feature types, and binds a codec to each entry so feature data can
 * name "band", "sea_surface_biome" and "tall_forest". Entries only exist once register has
 * attached both registers to the mod event bus. Band and SeaSurfaceBiome are the placement filters
 * whose codecs those entries expose.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.portals.dim.planet.flora.TallForest;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the planet's feature types and the placement filters its features use.
 */
public final class PlanetFeatures {

    /**
     * Holds the placement filter types; BAND and SEA_SURFACE_BIOME resolve only after this
     * register is attached in register.
     */
    public static final DeferredRegister<MapCodec<? extends PlacementModifier>> PLACEMENTS = DeferredRegister.create(
            Registries.PLACEMENT_MODIFIER_TYPE, "melnevex_portals");

    /** Placement filter keeping a feature within an absolute Y interval. */
    public static final DeferredHolder<MapCodec<? extends PlacementModifier>, MapCodec<Band>> BAND = PLACEMENTS.register(
            "band", () -> Band.CODEC);

    /** Placement filter keyed on the biome at the sea surface. */
    public static final DeferredHolder<MapCodec<? extends PlacementModifier>, MapCodec<SeaSurfaceBiome>>
            SEA_SURFACE_BIOME = PLACEMENTS.register("sea_surface_biome", () -> SeaSurfaceBiome.CODEC);

    public static final DeferredRegister<MapCodec<? extends Feature>> FEATURES = DeferredRegister.create(
            Registries.FEATURE_TYPE, "melnevex_portals");

    /** The tall forest feature. */
    public static final DeferredHolder<MapCodec<? extends Feature>, MapCodec<TallForest>> TALL_FOREST =
            FEATURES.register("tall_forest", () -> TallForest.CODEC);

    /** Between two absolute heights, both inclusive. */
    public record Band(int minY, int maxY) implements PlacementFilter {

        /**
         * Both fields are required integers, and nothing checks their order, so a min_y above
         * max_y makes shouldPlace reject every origin.
         */
        public static final MapCodec<Band> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("min_y").forGetter(Band::minY),
                Codec.INT.fieldOf("max_y").forGetter(Band::maxY)
        ).apply(i, Band::new));

        @Override
        public boolean shouldPlace(final PlacementContext context, final RandomSource random, final BlockPos origin) {
            // Both ends are inclusive: with min_y 10 and max_y 20, origins at Y 10 and Y 20 pass
            // and Y 21 fails.
            return origin.getY() >= minY && origin.getY() <= maxY;
        }

        @Override
        public MapCodec<Band> codec() {
            // Returns the same codec the BAND entry registers, so the filter serialises back under
            // that type.
            return CODEC;
        }
    }

    /** Only where the block just below sea level carries one of these biomes. */
    public record SeaSurfaceBiome(HolderSet<Biome> biomes) implements PlacementFilter {

        /**
         * Reads a set of biomes, either listed or named by a biome tag, from the "biomes" field.
         */
        public static final MapCodec<SeaSurfaceBiome> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RegistryCodecs.holderSet(Registries.BIOME).fieldOf("biomes").forGetter(SeaSurfaceBiome::biomes)
        ).apply(i, SeaSurfaceBiome::new));

        @Override
        public boolean shouldPlace(final PlacementContext context, final RandomSource random, final BlockPos origin) {
            // Only the origin's Y is replaced: with a generator sea level of 63, the biome is read
            // at Y 62 in the origin's column, whatever height the feature is placed at.
            BlockPos surface = origin.atY(context.generator().getSeaLevel() - 1);
            return biomes.contains(context.getLevel().getBiome(surface));
        }

        @Override
        public MapCodec<SeaSurfaceBiome> codec() {
            // Returns the codec that the SEA_SURFACE_BIOME entry registers.
            return CODEC;
        }
    }

    private PlanetFeatures() {}

    /**
     * Both registers must be attached here; leaving one out means none of its holders is ever
     * bound.
     */
    public static void register(final IEventBus modBus) {
        PLACEMENTS.register(modBus);
        FEATURES.register(modBus);
    }
}
