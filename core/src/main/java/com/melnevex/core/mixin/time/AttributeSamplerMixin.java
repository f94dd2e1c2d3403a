package com.melnevex.core.mixin.time;

import com.melnevex.core.time.LocalTrackLayer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Computes {@link LocalTrackLayer} time-based layers at the sampled position; all other layers keep
 * their vanilla behavior.
 */
@Mixin(targets = "net.minecraft.world.attribute.EnvironmentAttributeSystem$ValueSampler")
abstract class AttributeSamplerMixin {

    /**
     * Applies a local-track timeline to one sample position.
     *
     * @param layer the time-based layer being applied
     * @param base value supplied by the operations that run before the layer
     * @param cacheTickId current cache tick id
     * @param original the untouched vanilla layer application
     * @param pos position being resolved
     * @return the positional value, or the untouched vanilla result
     */
    @WrapOperation(
            method = "computeValuePositional",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/world/attribute/EnvironmentAttributeLayer$TimeBased;applyTimeBased(Ljava/lang/Object;I)Ljava/lang/Object;"))
    private Object melnevex$atPosition(
            EnvironmentAttributeLayer.TimeBased<Object> layer,
            Object base,
            int cacheTickId,
            Operation<Object> original,
            @Local(argsOnly = true) Vec3 pos) {
        // Only local-track layers get the position; their result replaces the vanilla time-based
        // application entirely.
        if (layer instanceof LocalTrackLayer<?, ?> local) {
            // Position components are passed unboxed so the layer can evaluate its timeline at
            // this exact point.
            return local.atUntyped(base, cacheTickId, pos.x, pos.y, pos.z);
        }
        // Every other time-based layer keeps vanilla behavior with the same base and cache tick
        // id.
        return original.call(layer, base, cacheTickId);
    }
}
