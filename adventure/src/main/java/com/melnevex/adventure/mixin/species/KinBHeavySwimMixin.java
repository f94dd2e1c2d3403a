/*
 * Cancels Player.updateSwimming for heavy constructs in water once the swimming flag is forced
 * off, so vanilla cannot raise it.
 */
package com.melnevex.adventure.mixin.species;

import com.melnevex.adventure.species.kit.Construct;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Heavy players in water never go into the swimming pose. */
@Mixin(Player.class)
abstract class KinBHeavySwimMixin {
    @Inject(method = "updateSwimming", at = @At("HEAD"), cancellable = true)
    private void melnevex$noSwimming(CallbackInfo ci) {
        Player self = (Player) (Object) this;
        // Out of water, or when not heavy, the vanilla update runs unchanged.
        if (self.isInWater() && Construct.heavy(self)) {
            self.setSwimming(false);
            ci.cancel();
        }
    }
}
