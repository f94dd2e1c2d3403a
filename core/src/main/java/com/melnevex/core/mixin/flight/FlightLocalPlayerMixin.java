package com.melnevex.core.mixin.flight;

import com.melnevex.core.flight.FlightLook;
import com.melnevex.core.flight.FlightScale;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales the flying speed that {@code LocalPlayer.aiStep} reads for vertical flight, and applies the
 * look-based climb factor while look flight is active outside liquids.
 */
@Mixin(LocalPlayer.class)
abstract class FlightLocalPlayerMixin {

    /**
     * This targets Abilities.getFlyingSpeed inside aiStep, a separate method from
     * Player.getFlyingSpeed, so the impulse scaling here does not stack with FlightPlayerMixin's.
     */
    @ModifyExpressionValue(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Abilities;getFlyingSpeed()F"))
    private float melnevex$fastClimb(float speed) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        float scaled = FlightScale.impulse(self, speed);
        double look = FlightScale.look(self);
        // With no look weight, or while in water or lava, only the impulse scaling applies and
        // climb is left at vanilla strength.
        if (look <= 0.0 || self.isInLiquid()) {
            return scaled;
        }
        // The climb factor is applied here once, on top of the scaled speed.
        return (float) (scaled * FlightLook.vanillaClimb(look));
    }
}
