/*
 * Splits vanilla's weather drawing into two hooked steps that share one PrecipitationRenderer for
 * each WeatherEffectRenderer. In the first step the extraction may be taken over and cancelled. In
 * the second, the mesh build may be replaced. Both hooks work on the same instance, and the render
 * step uses its owns() to choose which mesh is drawn.
 */
package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.client.PrecipitationRenderer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The level renderer's weather pass: where the level has client weather, {@link PrecipitationRenderer}
 * extracts the rain and snow columns in place of vanilla and its mesh is the one drawn; elsewhere vanilla
 * runs as before.
 */
@Mixin(WeatherEffectRenderer.class)
abstract class WeatherEffectRendererMixin {

    /**
     * There is one instance per vanilla renderer, so the extract hook and the render hook always
     * work on the same object.
     */
    @Unique
    private final PrecipitationRenderer melnevex$precipitation = new PrecipitationRenderer();

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void melnevex$extract(Level level, int ticks, float partialTicks, Vec3 camera, WeatherRenderState state,
            CallbackInfo ci) {
        // Vanilla extraction is cancelled only when the level is a ClientLevel and extract reports
        // that it filled the state. In every other case vanilla fills the state as usual.
        if (level instanceof ClientLevel client && melnevex$precipitation.extract(client, partialTicks, camera, state)) ci.cancel();
    }

    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/BufferBuilder;build()Lcom/mojang/blaze3d/vertex/MeshData;"))
    private @Nullable MeshData melnevex$mesh(BufferBuilder builder, Operation<MeshData> original,
            @Local(argsOnly = true) Vec3 camera, @Local(argsOnly = true) WeatherRenderState state) {
        // When owns() is true, the vanilla builder is never built, and the custom mesh, which may
        // be null, is drawn in its place. Otherwise the original build runs unchanged.
        return melnevex$precipitation.owns() ? melnevex$precipitation.build(camera, state) : original.call(builder);
    }
}
