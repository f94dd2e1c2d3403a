package com.melnevex.portals.dim.planet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Custom {@link PlacementFilter}s for the planet biomes' feature placements, registered on the
 * {@link Registries#PLACEMENT_MODIFIER_TYPE} registry.
 *
 * <p>{@link Band} gates a placement on its height, and {@link SeaSurfaceBiome} gates it on the biome found at the
 * sea surface of its column.
 */
public final class PlanetFeatures {

    public static final DeferredRegister<MapCodec<? extends PlacementModifier>> PLACEMENTS =
            DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "melnevex_portals");

    public static final DeferredHolder<MapCodec<? extends PlacementModifier>, MapCodec<Band>> BAND =
            PLACEMENTS.register("band", () -> Band.CODEC);

    public static final DeferredHolder<MapCodec<? extends PlacementModifier>, MapCodec<SeaSurfaceBiome>> SEA_SURFACE_BIOME =
            PLACEMENTS.register("sea_surface_biome", () -> SeaSurfaceBiome.CODEC);

    private PlanetFeatures() {}

    public static void register(IEventBus modBus) {
        PLACEMENTS.register(modBus);
    }

    /** Keep a position only inside a band of world heights, both ends included. */
    public record Band(int minY, int maxY) implements PlacementFilter {
        public static final MapCodec<Band> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("min_y").forGetter(Band::minY),
                Codec.INT.fieldOf("max_y").forGetter(Band::maxY)
        ).apply(i, Band::new));

        @Override
        public boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos origin) {
            // Both bounds are inclusive; a band with minY above maxY keeps nothing.
            return origin.getY() >= minY && origin.getY() <= maxY;
        }

        @Override
        public MapCodec<Band> codec() {
            return CODEC;
        }
    }

    /** Keep a position only where the sea surface of its column reads one of the given biomes, whatever biome the
     *  position itself stands in. */
    public record SeaSurfaceBiome(HolderSet<Biome> biomes) implements PlacementFilter {
        public static final MapCodec<SeaSurfaceBiome> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RegistryCodecs.holderSet(Registries.BIOME).fieldOf("biomes").forGetter(SeaSurfaceBiome::biomes)
        ).apply(i, SeaSurfaceBiome::new));

        @Override
        public boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos origin) {
            // The biome is sampled one block below the generator's sea level, so a feature deep in
            // the ocean follows the biome at the surface above it.
            BlockPos surface = origin.atY(context.generator().getSeaLevel() - 1);
            return biomes.contains(context.getLevel().getBiome(surface));
        }

        @Override
        public MapCodec<SeaSurfaceBiome> codec() {
            return CODEC;
        }
    }
}
