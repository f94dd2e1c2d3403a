/*
 * Before each lightmap extraction, looks up the SolarLight scene captured for the client's current
 * level and compares it by reference with the scene seen on the previous call. On any difference
 * it stores the new scene and sets the extractor's own needsUpdate flag, so the lightmap is
 * rebuilt; null counts as a scene, so a capture appearing or ending also forces a rebuild.
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.time.SolarLight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the lightmap for rebuilding whenever the captured {@link SolarLight} scene changes.
 */
@Mixin(LightmapRenderStateExtractor.class)
abstract class PhysicalLightmapMixin {

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    private boolean needsUpdate;

    /**
     * Scene seen on the previous extract call; starts as null, which also stands for no level or
     * no capture.
     */
    @Unique
    private SolarLight.@Nullable Scene melnevex$scene;

    /** Compares scenes by identity; a new capture means the lightmap must be rebuilt. */
    @Inject(method = "extract", at = @At("HEAD"))
    private void melnevex$changedLight(final LightmapRenderState state, final float partialTicks, final CallbackInfo ci) {
        final Level level = this.minecraft.level;
        final SolarLight.Scene scene = level == null ? null : SolarLight.capture(level);
        // Reference comparison, so an unchanged capture causes no rebuild, while a first capture
        // differs from the initial null.
        if (scene != this.melnevex$scene) {
            this.melnevex$scene = scene;
            this.needsUpdate = true;
        }
    }
}
