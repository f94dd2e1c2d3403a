/*
 * Replaces bucket filling and emptying for water with volume transfers through WaterSimulation.
 * Using an empty bucket scoops the targeted water cell and hands back a water bucket only when the
 * scooped amount fills one. Emptying a water bucket pours 1000 units and fails unless the
 * simulation takes all of them. When a hook returns without setting a value, the vanilla bucket
 * code runs; on the client both hooks assume success and leave the real amounts to the server.
 */
package com.melnevex.portals.mixin.water;

import com.melnevex.portals.water.WaterSimulation;
import com.melnevex.portals.water.WaterVolume;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BucketItem.class)
abstract class WaterBucketMixin {
    @Shadow
    @Final
    public Fluid content;

    @Shadow
    protected abstract void playEmptySound(@Nullable LivingEntity user, LevelAccessor level, BlockPos pos);

    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void melnevex$scoop(Level level, Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> ci) {
        // Only empty buckets scoop here; filled buckets keep the vanilla use, which leads to
        // emptyContents below.
        if (this.content != Fluids.EMPTY) {
            return;
        }

        // The WATER clip stops on any water, including partial cells that a source-only clip would
        // pass through.
        BlockHitResult water = Item.getPlayerPOVHitResult(level, player, ClipContext.Fluid.WATER);
        if (water.getType() != HitResult.Type.BLOCK) {
            return;
        }

        BlockPos pos = water.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!WaterVolume.free(state)) {
            return;
        }

        // If a source block at another position lies closer along the view than the water hit,
        // vanilla handles the use, so a nearer lava source, for example, is picked up as usual.
        BlockHitResult source = Item.getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (source.getType() == HitResult.Type.BLOCK
                && !source.getBlockPos().equals(pos)
                && source.getLocation().distanceToSqr(player.getEyePosition())
                < water.getLocation().distanceToSqr(player.getEyePosition())) {
            return;
        }

        ItemStack stack = player.getItemInHand(hand);
        Direction face = water.getDirection();
        // The player must be allowed to use both the target block and the neighbour on the hit
        // face; otherwise the use fails without touching the water.
        if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos.relative(face), face, stack)) {
            ci.setReturnValue(InteractionResult.FAIL);
            return;
        }

        // Only the server removes water; the client assumes a full 1000 so it predicts success and
        // lets the server correct it.
        int taken = level instanceof ServerLevel server ? WaterSimulation.scoop(server, pos) : 1000;
        // Nothing was taken, so the whole inventory is resent to undo any client-side prediction
        // of a filled bucket.
        if (taken <= 0) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.containerMenu.sendAllDataToRemote();
            }
            ci.setReturnValue(InteractionResult.FAIL);
            return;
        }

        player.awardStat(Stats.ITEM_USED.get((Item) (Object) this));
        Fluids.WATER.getPickupSound().ifPresent(sound -> player.playSound(sound, 1.0F, 1.0F));
        level.gameEvent(player, GameEvent.FLUID_PICKUP, pos);

        // Some water was removed but not enough to fill a bucket: the use still succeeds, the
        // bucket stays empty, and the inventory is resent to correct the client, which predicted
        // 1000.
        if (!WaterSimulation.fills(taken)) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.containerMenu.sendAllDataToRemote();
            }
            ci.setReturnValue(InteractionResult.SUCCESS);
            return;
        }

        ItemStack filled = new ItemStack(Items.WATER_BUCKET);
        ItemStack result = ItemUtils.createFilledResult(stack, player, filled);
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.FILLED_BUCKET.trigger(serverPlayer, filled);
        }
        ci.setReturnValue(InteractionResult.SUCCESS.heldItemTransformedTo(result));
    }

    /**
     * Intercepts the five-argument emptyContents that places the bucket's fluid; buckets holding
     * anything but water go to vanilla.
     */
    @Inject(method = "emptyContents(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/BlockHitResult;Lnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true)
    private void melnevex$pour(
            @Nullable LivingEntity user,
            Level level,
            BlockPos pos,
            @Nullable BlockHitResult hit,
            @Nullable ItemStack container,
            CallbackInfoReturnable<Boolean> ci
    ) {
        if (this.content != Fluids.WATER) {
            return;
        }

        BlockState state = level.getBlockState(pos);
        // cell means the target can hold water volume directly: a free water cell, air, or a block
        // with positive water capacity.
        boolean cell = WaterVolume.free(state)
                || state.isAir()
                || WaterVolume.capacity(state) > 0;
        // replace covers blocks that cannot hold volume but may be washed away: replaceable by
        // water, not liquid, and not a liquid container that accepts the water.
        boolean replace = !cell
                && !state.liquid()
                && state.canBeReplaced(this.content)
                && (!(state.getBlock() instanceof LiquidBlockContainer box)
                || !box.canPlaceLiquid(user, level, pos, state, this.content));
        if (!cell && !replace) {
            return;
        }

        // A sneaking user aiming at a non-air block is left to the vanilla placement path.
        if (!state.isAir() && user != null && user.isShiftKeyDown() && hit != null) {
            return;
        }

        // Where water evaporates, the vanilla code handles the pour, so this hook never places
        // volume there.
        if (level.environmentAttributes().getValue(EnvironmentAttributes.WATER_EVAPORATES, pos)) {
            return;
        }

        if (level instanceof ServerLevel server) {
            if (replace) {
                // The replaceable block is broken with drops before pouring, so its cell is free
                // to receive water.
                level.destroyBlock(pos, true);
            }

            // The pour must accept exactly 1000; a partial pour makes the whole emptying fail and
            // resends the user's inventory so the client's emptied bucket is restored.
            if (WaterSimulation.pour(server, pos, 1000, true) != 1000) {
                if (user instanceof ServerPlayer player) {
                    player.containerMenu.sendAllDataToRemote();
                }
                ci.setReturnValue(false);
                return;
            }
        }

        // Reached on the server after a full pour, and on every client call, which predicts
        // success.
        this.playEmptySound(user, level, pos);
        ci.setReturnValue(true);
    }
}
