/*
 * Hooks the return of Avatar.getDefaultDimensions; the size computed for the pose is passed to
 * KinC.crouching, which may answer with replacement dimensions.
 */
package com.melnevex.adventure.mixin.species;

import com.melnevex.adventure.species.kit.KinC;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets KinC replace a player's dimensions for a pose; other players keep the default. */
@Mixin(Avatar.class)
abstract class KinCCrouchMixin {
    @Inject(method = "getDefaultDimensions", at = @At("RETURN"), cancellable = true)
    private void melnevex$kobold(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        // The instanceof check skips any avatar that is not a Player.
        if ((Object) this instanceof Player player) {
            EntityDimensions low = KinC.crouching(player, pose, cir.getReturnValue());
            // Null from KinC.crouching means no change, so the dimensions are returned as
            // computed.
            if (low != null) cir.setReturnValue(low);
        }
    }
}
