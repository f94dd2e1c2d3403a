/*
 * Turns off source creation for water: canConvertToSource always answers false, so neighbouring
 * water sources never make new water out of nothing, whatever the level.
 */
package com.melnevex.portals.mixin.water;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WaterFluid.class)
abstract class WaterSourceMixin {
    @Inject(method = "canConvertToSource", at = @At("HEAD"), cancellable = true)
    private void melnevex$noDuplication(ServerLevel level, CallbackInfoReturnable<Boolean> ci) {
        ci.setReturnValue(false);
    }
}
