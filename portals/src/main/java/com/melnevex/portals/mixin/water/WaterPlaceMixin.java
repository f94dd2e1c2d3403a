/*
 * Hands every block placement on the server to WaterVolume.changed with the position, the previous
 * state and the new state.
 */
package com.melnevex.portals.mixin.water;

import com.melnevex.portals.water.WaterVolume;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class WaterPlaceMixin {
    /**
     * Injected at the head of the shared block-state onPlace, so it runs before the block's own
     * onPlace, including LiquidBlock's, for every kind of block.
     */
    @Inject(method = "onPlace", at = @At("HEAD"))
    private void melnevex$waterReplaced(Level level, BlockPos pos, BlockState old, boolean moved, CallbackInfo ci) {
        if (level instanceof ServerLevel server) {
            WaterVolume.changed(server, pos, old, (BlockState) (Object) this);
        }
    }
}
