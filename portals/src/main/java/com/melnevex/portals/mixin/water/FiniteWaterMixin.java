/*
 * Takes over three FlowingFluid behaviours for water only: its scheduled tick runs
 * WaterSimulation.step instead of the vanilla spread, its flow vector comes from
 * WaterSimulation.flow, and its surface height follows the stored amount. Lava and any other
 * FlowingFluid subclass keep the vanilla code, because each injection first checks for WaterFluid.
 */
package com.melnevex.portals.mixin.water;

import com.melnevex.portals.water.WaterSimulation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.WaterFluid;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FlowingFluid.class, priority = 1200)
abstract class FiniteWaterMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void melnevex$finite(ServerLevel level, BlockPos pos, BlockState block, FluidState fluid, CallbackInfo ci) {
        if ((Object) this instanceof WaterFluid) {
            WaterSimulation.step(level, pos);
            // Cancelling at the head skips the whole vanilla tick, so vanilla spreading and source
            // checks never run for water.
            ci.cancel();
        }
    }

    @Inject(method = "getFlow", at = @At("HEAD"), cancellable = true)
    private void melnevex$current(BlockGetter level, BlockPos pos, FluidState fluid, CallbackInfoReturnable<Vec3> ci) {
        if ((Object) this instanceof WaterFluid) {
            ci.setReturnValue(WaterSimulation.flow(level, pos, fluid));
        }
    }

    @Inject(method = "getOwnHeight", at = @At("HEAD"), cancellable = true)
    private void melnevex$volumeHeight(FluidState fluid, CallbackInfoReturnable<Float> ci) {
        if ((Object) this instanceof WaterFluid) {
            // Height is the amount in eighths: a full cell of 8 gives 1.0, and an amount of 4
            // gives 0.5.
            ci.setReturnValue(fluid.getAmount() / 8.0F);
        }
    }
}
