/*
 * Skips Player.makeStuckInBlock entirely when KinC.slipsThrough accepts the player and block
 * state, so no slowdown is applied.
 */
package com.melnevex.adventure.mixin.species;

import com.melnevex.adventure.species.kit.KinC;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
abstract class KinCWebMixin {
    @Inject(method = "makeStuckInBlock", at = @At("HEAD"), cancellable = true)
    private void melnevex$slips(BlockState state, Vec3 speedMultiplier, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla method; otherwise it runs as usual.
        if (KinC.slipsThrough((Player) (Object) this, state)) ci.cancel();
    }
}
