package com.melnevex.core.mixin.flight;

import com.melnevex.core.flight.FlightLook;
import com.melnevex.core.flight.FlightScale;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Flight edits to {@link Player}.
 *
 * <p>{@link #melnevex$fastFlight} scales the value returned by {@code getFlyingSpeed}.
 *
 * <p>{@link #melnevex$lookFlight} turns the movement input toward the look and adds lift, and
 * {@link #melnevex$lookDrag} replaces the vertical drag factor, both only while look flight is active
 * outside liquids.
 */
@Mixin(Player.class)
abstract class FlightPlayerMixin {

    /**
     * Calling this goes through melnevex$fastFlight, so lift is computed from the already scaled
     * speed.
     */
    @Shadow
    protected abstract float getFlyingSpeed();

    @ModifyReturnValue(
            method = "getFlyingSpeed",
            at = @At("RETURN"))
    private float melnevex$fastFlight(float speed) {
        // Every caller of Player.getFlyingSpeed, including this mixin's lift, sees the scaled
        // value.
        return FlightScale.impulse((Player) (Object) this, speed);
    }

    @ModifyVariable(
            method = "travel",
            at = @At("HEAD"),
            argsOnly = true)
    private Vec3 melnevex$lookFlight(Vec3 input) {
        Player self = (Player) (Object) this;
        double weight = FlightScale.look(self);
        // Outside look flight or in liquid, the input vector is returned unchanged and no lift is
        // added.
        if (weight <= 0.0 || self.isInLiquid()) {
            return input;
        }

        // Vertical intent is read from the jump and sneak keys.
        double climb = (self.isJumping() ? 1 : 0) - (self.isShiftKeyDown() ? 1 : 0);
        FlightLook.Wish wish = FlightLook.wish(input.x, input.z, climb, self.getXRot());

        double lift = FlightLook.lift(wish, getFlyingSpeed(), weight);
        // Delta movement is only touched when there is lift, leaving it unchanged otherwise.
        if (lift != 0.0) {
            self.setDeltaMovement(self.getDeltaMovement().add(0.0, lift, 0.0));
        }

        double[] turned = FlightLook.input(input.x, input.z, wish, weight);
        // Only the horizontal components are turned; the vertical input is passed through as
        // given.
        return new Vec3(turned[0], input.y, turned[1]);
    }

    /** Replaces vanilla's 0.6 vertical flight drag with the look-flight drag. */
    @ModifyArg(
            method = "travel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;with(Lnet/minecraft/core/Direction$Axis;D)Lnet/minecraft/world/phys/Vec3;"),
            index = 1)
    private double melnevex$lookDrag(double y) {
        Player self = (Player) (Object) this;
        double weight = FlightScale.look(self);
        // The argument already carries vanilla's 0.6 factor, so dividing it out leaves the
        // look-flight drag alone, e.g. drag 0.8 turns 0.6·v into 0.8·v.
        return weight <= 0.0 || self.isInLiquid() ? y : y * FlightLook.verticalDrag(weight) / 0.6;
    }
}
