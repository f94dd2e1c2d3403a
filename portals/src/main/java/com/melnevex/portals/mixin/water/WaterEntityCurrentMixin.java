/*
 * Routes the current that water applies to an entity through WaterMomentum instead of the vanilla
 * accumulator push. Both applyCurrentTo overloads wrap their call to CurrentAccumulator.applyTo.
 * When the fluid is water, the accumulator's summed vector and count are read through
 * WaterCurrentAccumulatorAccess and handed to WaterMomentum.apply, and the vanilla call is
 * skipped. Every other fluid type goes through the original call unchanged.
 */
package com.melnevex.portals.mixin.water;

import com.melnevex.portals.water.WaterMomentum;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(EntityFluidInteraction.class)
abstract class WaterEntityCurrentMixin {
    @WrapOperation(
            method = "applyCurrentTo(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/EntityFluidInteraction$CurrentAccumulator;applyTo(Lnet/minecraft/world/entity/Entity;D)V"
            )
    )
    private void melnevex$waterMomentum(@Coerce Object accumulator, Entity entity, double scale, Operation<Void> original, @Local Map.Entry<FluidType, ?> entry) {
        // Water is matched by identity against the registered NeoForge water type; for water the
        // scale argument is not passed on.
        if (entry.getKey() == NeoForgeMod.WATER_TYPE.value()) {
            WaterCurrentAccumulatorAccess current = (WaterCurrentAccumulatorAccess) accumulator;
            WaterMomentum.apply(entity, current.melnevex$accumulated(), current.melnevex$count());
            return;
        }

        original.call(accumulator, entity, scale);
    }

    /**
     * This overload takes its fluid type as a parameter, so argsOnly reads it from the method
     * arguments instead of a local.
     */
    @WrapOperation(
            method = "applyCurrentTo(Lnet/neoforged/neoforge/fluids/FluidType;Lnet/minecraft/world/entity/Entity;D)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/EntityFluidInteraction$CurrentAccumulator;applyTo(Lnet/minecraft/world/entity/Entity;D)V"
            )
    )
    private void melnevex$explicitWaterMomentum(@Coerce Object accumulator, Entity entity, double scale, Operation<Void> original, @Local(argsOnly = true) FluidType fluid) {
        if (fluid == NeoForgeMod.WATER_TYPE.value()) {
            WaterCurrentAccumulatorAccess current = (WaterCurrentAccumulatorAccess) accumulator;
            WaterMomentum.apply(entity, current.melnevex$accumulated(), current.melnevex$count());
            return;
        }

        original.call(accumulator, entity, scale);
    }
}
