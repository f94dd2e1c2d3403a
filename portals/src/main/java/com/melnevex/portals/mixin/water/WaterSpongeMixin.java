/*
 * Replaces the sponge's breadth-first water removal on the server with WaterSimulation.absorb,
 * whose result becomes the method's answer. On the client the vanilla search still runs.
 */
package com.melnevex.portals.mixin.water;

import com.melnevex.portals.water.WaterSimulation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SpongeBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpongeBlock.class)
abstract class WaterSpongeMixin {
    @Inject(method = "removeWaterBreadthFirstSearch", at = @At("HEAD"), cancellable = true)
    private void melnevex$absorb(Level level, BlockPos start, CallbackInfoReturnable<Boolean> ci) {
        if (level instanceof ServerLevel server) {
            ci.setReturnValue(WaterSimulation.absorb(server, start));
        }
    }
}
