/*
 * Wakes the water simulation for a water block whenever it is placed or a neighbour changes, on
 * the server only. Both hooks run at TAIL, after the vanilla LiquidBlock handling, and ignore
 * liquid blocks that are not water, such as lava.
 */
package com.melnevex.portals.mixin.water;

import com.melnevex.portals.water.WaterSimulation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LiquidBlock.class)
abstract class WaterBlockWakeMixin {
    @Inject(method = "onPlace", at = @At("TAIL"))
    private void melnevex$pour(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved, CallbackInfo ci) {
        // Client levels are skipped because WaterSimulation.wake needs a ServerLevel.
        if (state.is(Blocks.WATER) && level instanceof ServerLevel server) {
            WaterSimulation.wake(server, pos);
        }
    }

    /**
     * Any neighbour update wakes the cell as well, so water whose surroundings changed, for
     * example when a block beside it is removed, is picked up by the simulation again.
     */
    @Inject(method = "neighborChanged", at = @At("TAIL"))
    private void melnevex$supportChanged(BlockState state, Level level, BlockPos pos, Block neighbor, @Nullable Orientation orientation, boolean moved, CallbackInfo ci) {
        if (state.is(Blocks.WATER) && level instanceof ServerLevel server) {
            WaterSimulation.wake(server, pos);
        }
    }
}
