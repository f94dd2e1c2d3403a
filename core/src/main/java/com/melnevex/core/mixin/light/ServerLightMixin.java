/*
 * Swaps the chunk map's light engine for a MelneVexServerLight. The planet width and depth are
 * turned into chunk counts that set the wrap.
 */
package com.melnevex.core.mixin.light;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.melnevex.core.light.LightWrap;
import com.melnevex.core.light.MelneVexServerLight;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Installs the batched light engine: the chunk map builds a {@link MelneVexServerLight} in place of the vanilla one. */
@Mixin(ChunkMap.class)
abstract class ServerLightMixin {
    /**
     * The original constructor is never called. Every chunk map builds the MelneVexServerLight
     * instead.
     */
    @WrapOperation(method = "<init>", at = @At(value = "NEW", target = "net/minecraft/server/level/ThreadedLevelLightEngine"))
    private ThreadedLevelLightEngine melnevex$light(LightChunkGetter chunks, ChunkMap chunkMap, boolean skyLight,
            ConsecutiveExecutor executor, net.minecraft.server.level.ChunkTaskDispatcher dispatcher,
            Operation<ThreadedLevelLightEngine> original, @Local(argsOnly = true) ServerLevel level) {
        // A planet that wraps around lights its repeats as one chunk, as claims key them.
        Planet planet = LocalTime.planet(level);
        // Shifting right by 4 turns block counts into whole chunks. For example, a width of 1000
        // gives 1000 >> 4 = 62.
        int width = planet == null ? 0 : planet.width() >> 4;
        int depth = planet == null ? 0 : planet.depth() >> 4;
        // No wrap is used when there is no planet or either size is under 16 blocks. Both sizes
        // give 0 in that case.
        return MelneVexServerLight.create(chunks, chunkMap, skyLight, executor, dispatcher,
                width > 0 && depth > 0 ? new LightWrap(width, depth) : null);
    }
}
