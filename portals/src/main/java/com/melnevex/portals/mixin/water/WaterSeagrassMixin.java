/*
 * Refuses bonemeal on seagrass unless the block directly above holds a full 8 units of fluid, the
 * cell the tall plant's upper half would take. With a full cell above, the vanilla check still
 * decides; for example, 7 units above always refuses.
 */
package com.melnevex.portals.mixin.water;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SeagrassBlock.class)
abstract class WaterSeagrassMixin {
    @Inject(method = "isValidBonemealTarget", at = @At("HEAD"), cancellable = true)
    private void melnevex$fullVolume(LevelReader level, BlockPos pos, BlockState state, BonemealSource source, CallbackInfoReturnable<Boolean> ci) {
        if (level.getFluidState(pos.above()).getAmount() < 8) {
            ci.setReturnValue(false);
        }
    }
}
