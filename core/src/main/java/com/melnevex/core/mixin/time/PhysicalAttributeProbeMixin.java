package com.melnevex.core.mixin.time;

import com.melnevex.core.time.PhysicalDaylightValues;
import com.melnevex.core.time.SolarLight;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes probes read daylight-controlled attributes live from the level's environment attributes while
 * a {@link SolarLight} scene is captured for that level.
 */
@Mixin(EnvironmentAttributeProbe.class)
abstract class PhysicalAttributeProbeMixin {

    @Shadow
    private @Nullable Level level;

    @Shadow
    private @Nullable Vec3 position;

    @Shadow
    @Final
    private SpatialAttributeInterpolator biomeInterpolator;

    /**
     * Returns the live value for attributes {@link PhysicalDaylightValues} controls; otherwise the probe
     * keeps its own value.
     */
    @Inject(method = "getValue", at = @At("HEAD"), cancellable = true)
    private <V> void melnevex$liveExposure(
            final EnvironmentAttribute<V> attribute, final float partialTicks, final CallbackInfoReturnable<V> ci) {
        // Any missing level or position, an attribute the daylight values do not control, or no
        // captured scene leaves the probe's own value in place.
        if (this.level == null
                || this.position == null
                || !PhysicalDaylightValues.controls(attribute)
                || SolarLight.capture(this.level) == null) {
            return;
        }
        // Reads straight from the level each call, bypassing whatever value the probe holds, so
        // daylight attributes follow the captured scene without lag.
        ci.setReturnValue(this.level.environmentAttributes().getValue(attribute, this.position, this.biomeInterpolator));
    }
}
