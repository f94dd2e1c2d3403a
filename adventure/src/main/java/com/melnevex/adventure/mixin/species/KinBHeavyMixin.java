package com.melnevex.adventure.mixin.species;

import com.melnevex.adventure.species.kit.Construct;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Heavy constructs sink in water and can only jump from the ground there. */
@Mixin(LivingEntity.class)
abstract class KinBHeavyMixin {
    /**
     * The mixin sets this delay itself, because the ground jump replaces the usual water jump that
     * would otherwise manage it.
     */
    @Shadow private int noJumpDelay;

    /** Replaces the jump in water with a normal jump from the ground for heavy entities. */
    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/entity/LivingEntity;"
                            + "jumpInFluid(Lnet/neoforged/neoforge/fluids/FluidType;)V"))
    private void melnevex$heavyJump(LivingEntity self, FluidType type,
                                    Operation<Void> original) {
        // Only water is replaced; other fluids, and entities that are not heavy, go through the
        // original jumpInFluid.
        if (type == NeoForgeMod.WATER_TYPE.value() && Construct.heavy(self)) {
            // While heavy in water, holding jump does nothing unless standing on the bottom; the
            // 10-tick delay stops a jump being made on every tick.
            if (self.onGround() && this.noJumpDelay == 0) {
                self.jumpFromGround();
                this.noJumpDelay = 10;
            }
            return;
        }
        original.call(self, type);
    }

    /** Pulls heavy entities down a little on every step of travel in water. */
    @Inject(method = "travelInWater", at = @At("TAIL"))
    private void melnevex$sink(Vec3 input, double baseGravity, boolean isFalling, double oldY, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!Construct.heavy(self)) return;
        var v = self.getDeltaMovement();
        // 0.02 per travel tick is taken off vertical speed after the water movement has been
        // worked out, so it adds to the usual sinking.
        self.setDeltaMovement(v.x, v.y - 0.02, v.z);
    }
}
