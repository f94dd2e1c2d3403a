/*
 * Carries a seasonal tilt from sky extraction to sky drawing. After extractRenderState, the
 * frame's SkyRenderState goes to SeasonSky.extract, and each render call is bracketed by
 * SeasonSky.begin and SeasonSky.end so the draw hooks can ask SeasonSky.drawing for the tilt. Four
 * draw methods each push a pose and rotate at HEAD and pop it at RETURN: stars, sun and moon pitch
 * about X by latitude, sun and moon roll about Z by plus or minus declination, and the sunrise
 * glow yaws about Y. Pushes and pops balance only if drawing() gives the same null or non-null
 * answer at HEAD and RETURN of each call.
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.client.time.SeasonSky;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.MoonPhase;

import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the season's sky tilt to the sky renderer's draw calls. Each HEAD injection pushes a pose
 * while a tilt is being drawn, and the matching RETURN injection pops it.
 */
@Mixin(SkyRenderer.class)
abstract class SkySeasonMixin {

    /**
     * TAIL runs after vanilla has filled the state, so SeasonSky.extract sees this frame's
     * finished render state.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void melnevex$seasonSky(
            final ClientLevel level,
            final float partialTicks,
            final Camera camera,
            final SkyRenderState state,
            final CallbackInfo callback) {
        SeasonSky.extract(level, partialTicks, camera, state);
    }

    // Marks the frame's render state as the one being drawn for the duration of render.
    @Inject(method = "render", at = @At("HEAD"))
    private void melnevex$beginSeasonSky(
            final GpuBufferSlice skyFog, final SkyRenderState state, final CallbackInfo callback) {
        SeasonSky.begin(state);
    }

    /**
     * Closes the span opened at HEAD; the draw hooks below call SeasonSky.drawing() between begin
     * and end.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void melnevex$endSeasonSky(
            final GpuBufferSlice skyFog, final SkyRenderState state, final CallbackInfo callback) {
        SeasonSky.end();
    }

    /** Pitches the sun, moon and stars by the latitude. */
    @Inject(method = "renderSunMoonAndStars", at = @At("HEAD"))
    private void melnevex$tiltSky(
            final RenderPass renderPass,
            final PoseStack poseStack,
            final float sunAngle,
            final float moonAngle,
            final float starAngle,
            final MoonPhase moonPhase,
            final float rainBrightness,
            final float starBrightness,
            final CallbackInfo callback) {
        final SeasonSky.Tilt tilt = SeasonSky.drawing();
        // A null tilt leaves the sky level: no pose is pushed here, and the RETURN hook must then
        // skip its pop.
        if (tilt == null) {
            return;
        }
        // The push confines the rotation to this call's draws; the RETURN hook restores the stack.
        poseStack.pushPose();
        // Latitude goes to rotate, while glowYaw below goes through rotateDegrees.
        poseStack.rotate(Axis.XP, tilt.latitude());
    }

    @Inject(method = "renderSunMoonAndStars", at = @At("RETURN"))
    private void melnevex$untiltSky(
            final RenderPass renderPass,
            final PoseStack poseStack,
            final float sunAngle,
            final float moonAngle,
            final float starAngle,
            final MoonPhase moonPhase,
            final float rainBrightness,
            final float starBrightness,
            final CallbackInfo callback) {
        // The tilt is queried again rather than remembered from HEAD; the pop balances the push
        // only while drawing() is still non-null here.
        if (SeasonSky.drawing() != null) {
            poseStack.popPose();
        }
    }

    /** Rotates the sun by the declination. */
    @Inject(method = "renderSun", at = @At("HEAD"))
    private void melnevex$sunDeclination(
            final RenderPass renderPass,
            final float rainBrightness,
            final PoseStack poseStack,
            final CallbackInfo callback) {
        final SeasonSky.Tilt tilt = SeasonSky.drawing();
        if (tilt == null) {
            return;
        }
        poseStack.pushPose();
        // For a declination d the sun turns by d about +Z and the moon by -d, so a d of 0.2 gives
        // 0.2 and -0.2.
        poseStack.rotate(Axis.ZP, tilt.declination());
    }

    @Inject(method = "renderSun", at = @At("RETURN"))
    private void melnevex$sunDeclinationDone(
            final RenderPass renderPass,
            final float rainBrightness,
            final PoseStack poseStack,
            final CallbackInfo callback) {
        // Same pairing rule as the star hook: pop only when HEAD pushed.
        if (SeasonSky.drawing() != null) {
            poseStack.popPose();
        }
    }

    /** Rotates the moon by the negated declination, opposite to the sun. */
    @Inject(method = "renderMoon", at = @At("HEAD"))
    private void melnevex$moonDeclination(
            final RenderPass renderPass,
            final MoonPhase moonPhase,
            final float rainBrightness,
            final PoseStack poseStack,
            final CallbackInfo callback) {
        final SeasonSky.Tilt tilt = SeasonSky.drawing();
        if (tilt == null) {
            return;
        }
        poseStack.pushPose();
        // Negating the declination turns the moon the opposite way to the sun.
        poseStack.rotate(Axis.ZP, -tilt.declination());
    }

    @Inject(method = "renderMoon", at = @At("RETURN"))
    private void melnevex$moonDeclinationDone(
            final RenderPass renderPass,
            final MoonPhase moonPhase,
            final float rainBrightness,
            final PoseStack poseStack,
            final CallbackInfo callback) {
        // Pops the moon's pose only when HEAD pushed one.
        if (SeasonSky.drawing() != null) {
            poseStack.popPose();
        }
    }

    /** Turns the sunrise and sunset glow about the vertical axis by the tilt's glow yaw, in degrees. */
    @Inject(method = "renderSunriseAndSunset", at = @At("HEAD"))
    private void melnevex$turnGlow(
            final RenderPass renderPass,
            final PoseStack poseStack,
            final float sunAngle,
            final Vector4fc color,
            final CallbackInfo callback) {
        final SeasonSky.Tilt tilt = SeasonSky.drawing();
        if (tilt == null) {
            return;
        }
        poseStack.pushPose();
        // glowYaw is in degrees about +Y, so a yaw of 90 turns the glow a quarter turn around the
        // vertical.
        poseStack.rotateDegrees(Axis.YP, tilt.glowYaw());
    }

    @Inject(method = "renderSunriseAndSunset", at = @At("RETURN"))
    private void melnevex$unturnGlow(
            final RenderPass renderPass,
            final PoseStack poseStack,
            final float sunAngle,
            final Vector4fc color,
            final CallbackInfo callback) {
        // Pops the glow pose only when HEAD pushed one, leaving the stack as render found it.
        if (SeasonSky.drawing() != null) {
            poseStack.popPose();
        }
    }
}
