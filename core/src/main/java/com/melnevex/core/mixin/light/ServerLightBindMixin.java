/*
 * Binds a fresh MelneVexLightEngine at the end of the ThreadedLevelLightEngine constructor, only
 * for MelneVexServerLight instances. That moment comes before any subclass constructor body runs.
 */
package com.melnevex.core.mixin.light;

import com.melnevex.core.light.MelneVexLight;
import com.melnevex.core.light.MelneVexLightEngine;
import com.melnevex.core.light.MelneVexServerLight;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskDispatcher;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds a {@link MelneVexServerLight} to the {@link MelneVexLightEngine} that propagates its light, while
 * its base constructor runs, as the server light requires.
 */
@Mixin(ThreadedLevelLightEngine.class)
abstract class ServerLightBindMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void melnevex$bind(LightChunkGetter chunks, @Nullable ChunkMap chunkMap, boolean skyLight,
                               ConsecutiveExecutor executor, ChunkTaskDispatcher dispatcher, CallbackInfo ci) {
        // The cast to Object lets the check compile against a type that the mixin class is not
        // related to. Plain vanilla instances are skipped.
        if ((Object) this instanceof MelneVexServerLight) {
            // The chunks and the sky flag passed to this constructor are handed on to the new
            // engine.
            MelneVexLight.bind(this, new MelneVexLightEngine(chunks, true, skyLight));
        }
    }
}
