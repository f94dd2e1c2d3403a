package com.melnevex.tech.vessel.mixin;

import com.melnevex.tech.vessel.VesselServer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For a block position pinned to a vessel, the reach check is measured against the
 * position the vessel server reports instead, with one extra block of slack; every
 * other position is left to the original method.
 */
@Mixin(Player.class)
abstract class VesselRangeMixin {
    @Inject(method = "isWithinBlockInteractionRange", at = @At("HEAD"), cancellable = true)
    private void melnevex$pinned(BlockPos pos, double buffer, CallbackInfoReturnable<Boolean> cir) {
        Player self = (Player) (Object) this;
        BlockPos at = VesselServer.pinned(self, pos);
        if (at == null) {
            return;
        }
        // With a range of 4.5 and a buffer of 1.0, max is 6.5 and the squared bound is 42.25.
        double max = self.blockInteractionRange() + buffer + 1.0D;
        // Distance is taken from the eye to the nearest point of the reported block's box, not its
        // centre.
        cir.setReturnValue(new net.minecraft.world.phys.AABB(at)
                .distanceToSqr(self.getEyePosition()) < max * max);
    }
}
