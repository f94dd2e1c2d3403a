/*
 * Holds one deferred registration, the Backrooms generator codec, which reaches the chunk
 * generator registry only once register hands the deferred register to the mod event bus.
 */
package com.melnevex.adventure.dim;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the chunk generator type the Backrooms dimension names ({@code melnevex_adventure:backrooms}). */
public final class AdventureChunkGenerators {

    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "melnevex_adventure");

    /**
     * The supplier hands out the generator's own codec, so a dimension that names this type is
     * decoded through BackroomsChunkGenerator.CODEC.
     */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<BackroomsChunkGenerator>> BACKROOMS =
            GENERATORS.register("backrooms", () -> BackroomsChunkGenerator.CODEC);

    public static void register(IEventBus modBus) {
        GENERATORS.register(modBus);
    }

    private AdventureChunkGenerators() {
    }
}
