/*
 * Makes pickupBlock on a water block take its water through WaterSimulation.scoop, and return a
 * water bucket only when the scooped amount fills one. Other liquid blocks keep the vanilla
 * pickup.
 */
package com.melnevex.portals.mixin.water;

import com.melnevex.portals.water.WaterSimulation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlock.class)
abstract class WaterPickupMixin {
    @Inject(method = "pickupBlock", at = @At("HEAD"), cancellable = true)
    private void melnevex$scoop(@Nullable LivingEntity user, LevelAccessor level, BlockPos pos, BlockState state, CallbackInfoReturnable<ItemStack> ci) {
        if (!state.is(Blocks.WATER)) {
            return;
        }

        if (level instanceof ServerLevel server) {
            boolean taken = WaterSimulation.fills(WaterSimulation.scoop(server, pos));
            // An empty stack signals failure; when a player is involved, their inventory is resent
            // so the client drops its predicted bucket.
            if (!taken && user instanceof ServerPlayer player) {
                player.containerMenu.sendAllDataToRemote();
            }
            ci.setReturnValue(taken ? new ItemStack(Items.WATER_BUCKET) : ItemStack.EMPTY);
        } else if (level.isClientSide()) {
            ci.setReturnValue(new ItemStack(Items.WATER_BUCKET));
        }
    }
}
