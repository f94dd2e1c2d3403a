package com.melnevex.portals.mixin.spacemotion;

import com.melnevex.core.environment.PlanetFacts;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The boat pulls its own weight: on a planet surface, the buoyancy and the
 * flow push scale with the boat's gravity. Without a surface the behaviour
 * is untouched.
 */
@Mixin(AbstractBoat.class)
public abstract class PhysicalBoatMixin {

    /** Buoyancy balances the boat's actual gravity rather than the default. */
    @WrapOperation(method = "floatBoat",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/entity/vehicle/boat/AbstractBoat;getDefaultGravity()D"))
    private double melnevex$physicalBuoyancy(AbstractBoat self, Operation<Double> defaultGravity) {
        // With no planet surface the vanilla default gravity is kept, so behaviour off planets is
        // unchanged.
        return PlanetFacts.surfaceOf(self.level()) == null
                ? defaultGravity.call(self)
                : self.getGravity();
    }

    /** The flowing-water tug scales with gravity. */
    @ModifyConstant(method = "floatBoat", constant = @Constant(doubleValue = -0.0007))
    private double melnevex$physicalFlowingWaterSink(double sink) {
        // A constant modifier gets only the constant, so the boat is reached through this.
        AbstractBoat self = (AbstractBoat) (Object) this;
        if (PlanetFacts.surfaceOf(self.level()) == null) return sink;
        // The ratio is taken against the default gravity 0.04, so a boat at gravity 0.02 sinks
        // with -0.00035 instead of -0.0007.
        return sink * (self.getGravity() / 0.04);
    }
}
