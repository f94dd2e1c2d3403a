/*
 * Adjusts how living entities travel through air as the air thins. Controls are centred before
 * travelInAir runs. Reads of the air-drag attribute are scaled by SpaceMotion.dragAir. Off the
 * ground, the friction-influenced speed is scaled by SpaceMotion.air, and the elytra glide is
 * blended toward a plain fall by the same factor. When the air factor is exactly 1.0, the friction
 * speed and the glide keep their vanilla values.
 */
package com.melnevex.portals.mixin.spacemotion;

import com.melnevex.portals.space.motion.SpaceMotion;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Air travel of living entities: controls, air drag, friction and gliding. */
@Mixin(LivingEntity.class)
public abstract class SpaceLivingEntityMixin {

    /**
     * Supplies the one-tick gravity step for the plain fall used in the glide blend.
     */
    @Shadow protected abstract double getEffectiveGravity();

    /** Centre the controls before travelling in air. */
    @Inject(method = "travelInAir", at = @At("HEAD"))
    private void melnevex$centreControl(Vec3 input, CallbackInfo ci) {
        // Runs before any of the travelInAir body, so the whole air step sees the centred
        // controls.
        SpaceMotion.centreControl((LivingEntity) (Object) this);
    }

    /** The air-drag attribute thins with the air. */
    @WrapOperation(
            method = {"travelInAir", "getAirDrag"},
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/entity/LivingEntity;"
                             + "getAttributeValue(Lnet/minecraft/core/Holder;)D")
    )
    private double melnevex$thinningAir(LivingEntity self, Holder<Attribute> attribute,
                                        Operation<Double> getAttributeValue) {
        // The original read runs first, so any other change to the attribute value is kept.
        double value = getAttributeValue.call(self, attribute);
        // The holder is matched by reference; every other attribute passes through unchanged.
        if (attribute == Attributes.AIR_DRAG_MODIFIER) return value * SpaceMotion.dragAir(self);
        return value;
    }

    /** Nothing to push on up here: off the ground, speed scales with the air. */
    @ModifyReturnValue(method = "getFrictionInfluencedSpeed", at = @At("RETURN"))
    private float melnevex$nothingToPushOn(float speed) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Grounded entities keep their speed.
        if (self.onGround()) return speed;
        double air = SpaceMotion.air(self);
        // For example, speed 0.1 with air 0.25 gives 0.025; an air of exactly 1.0 returns the
        // speed without a float round trip.
        return air == 1.0 ? speed : (float) (speed * air);
    }

    /** The glide blends toward a plain fall as the air thins. */
    @WrapMethod(method = "updateFallFlyingMovement")
    private Vec3 melnevex$glideOnAir(Vec3 movement, Operation<Vec3> original) {
        // The vanilla glide is always computed and serves as the target of the blend.
        Vec3 glide = original.call(movement);
        double air = SpaceMotion.air((LivingEntity) (Object) this);
        // lerp moves from a plain fall (the movement plus one gravity step down) toward the glide:
        // air 0 gives the plain fall, air 1 gives the glide, and air 0.5 gives the midpoint.
        return air == 1.0
                ? glide
                : movement.add(0.0, -this.getEffectiveGravity(), 0.0).lerp(glide, air);
    }
}
