/*
 * Stops kelp from growing into a block whose fluid amount is below a full 8, so kelp only extends
 * into complete water cells; at 8 the vanilla test still decides.
 */
package com.melnevex.portals.mixin.water;

import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KelpBlock.class)
abstract class WaterKelpMixin {
    @Inject(method = "canGrowInto", at = @At("HEAD"), cancellable = true)
    private void melnevex$fullVolume(BlockState state, CallbackInfoReturnable<Boolean> ci) {
        // For example, a cell holding 5 units refuses growth even though it is water.
        if (state.getFluidState().getAmount() < 8) {
            ci.setReturnValue(false);
        }
    }
}
