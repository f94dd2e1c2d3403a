/*
 * Declares deferred registries for chunk-generator and biome-source codecs under the
 * melnevex_portals namespace, and registers the void, planet and planet-biome codecs into them.
 * The entries only exist once register has attached both registers to the mod event bus. Their
 * ids, such as melnevex_portals:void and melnevex_portals:planet, are the names saved dimension
 * data uses.
 */
package com.melnevex.portals.dim;

import com.melnevex.portals.dim.planet.PlanetBiomeSource;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the codecs of this mod's chunk generators and biome source, so saved worlds can name them. */
public final class PortalChunkGenerators {
    /**
     * Each codec is supplied lazily: the lambdas run when the registry is filled, not when this
     * class loads.
     */
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS = DeferredRegister.create(
            Registries.CHUNK_GENERATOR, "melnevex_portals");

    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES = DeferredRegister.create(
            Registries.BIOME_SOURCE, "melnevex_portals");

    /** Air above optional bedrock. */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<VoidChunkGenerator>> VOID =
            GENERATORS.register("void", () -> VoidChunkGenerator.CODEC);

    /** A planet world. */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<PlanetChunkGenerator>> PLANET =
            GENERATORS.register("planet", () -> PlanetChunkGenerator.CODEC);

    /** The biomes of a planet world. */
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<PlanetBiomeSource>> PLANET_BIOMES =
            BIOME_SOURCES.register("planet", () -> PlanetBiomeSource.CODEC);

    private PortalChunkGenerators() {
    }

    /**
     * Must be given the mod event bus while the mod is being constructed; until then none of the
     * holders resolve.
     */
    public static void register(IEventBus modBus) {
        GENERATORS.register(modBus);
        BIOME_SOURCES.register(modBus);
    }
}
