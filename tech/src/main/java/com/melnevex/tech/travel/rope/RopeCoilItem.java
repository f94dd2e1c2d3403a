package com.melnevex.tech.travel.rope;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * A coil of rope, laid out in one go.
 *
 * <p>
 * One use unrolls a run of up to 32 rope blocks straight down, until the floor or another obstacle stops it. Clicking
 * a rope that already hangs continues it from its bottom; whatever does not fit is handed back as rope.
 */
public final class RopeCoilItem extends Item {
	public RopeCoilItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		Player player = context.getPlayer();
		RopeBlock rope = RopeContent.ROPE.get();
		BlockPos clicked = context.getClickedPos();

		// Work out where the first new block goes, and what it looks like. Clicking a rope that is already
		// hanging continues it from the bottom; anywhere else starts a fresh run from the click.
		BlockPos start;
		BlockState first;
		if (level.getBlockState(clicked).is(rope)) {
			// bottomOf returns the last rope in the run, so the new piece goes one block below it.
			start = rope.bottomOf(level, clicked).below();
			if (!level.isInWorldBounds(start) || !HangingBlock.free(level.getBlockState(start))) {
				RopeItem.tell(level, player, Component.translatable("message.melnevex_tech.rope.blocked"));
				return InteractionResult.FAIL;
			}
			first = rope.hangingAt(level, start);
		} else {
			BlockPlaceContext place = new BlockPlaceContext(context);
			start = place.getClickedPos();
			// BlockPlaceContext may move the position off the clicked block when that block cannot
			// be replaced.
			if (!level.isInWorldBounds(start) || !place.canPlace() || !HangingBlock.free(level.getBlockState(start))) {
				return InteractionResult.FAIL;
			}
			first = rope.getStateForPlacement(place);
			if (first == null) {
				RopeItem.tell(level, player, Component.translatable("message.melnevex_tech.rope.no_hold"));
				return InteractionResult.FAIL;
			}
		}

		// The client stops here and reports success; blocks, items and messages are only handled
		// on the server.
		if (!(level instanceof ServerLevel server)) {
			return InteractionResult.SUCCESS;
		}

		int placed = rope.unroll(server, start, first, 32);
		// Example: 20 free spaces place 20 blocks and return 12 as rope; a full run of 32 returns
		// nothing.
		int back = 32 - placed;

		// Creative players keep the coil and get no leftover rope back.
		boolean free = player != null && player.hasInfiniteMaterials();
		if (!free) {
			context.getItemInHand().consume(1, player);
			if (back > 0) {
				if (player != null) {
					rope.give(player, back);
				} else {
					// With no player, leftover rope drops at the start position in stacks that fit
					// the item's maximum size.
					for (int size : RopeRules.stacks(back, rope.asItem().getDefaultMaxStackSize())) {
						Block.popResource(level, start, new ItemStack(rope.asItem(), size));
					}
				}
			}
		}

		RopeItem.tell(
				level,
				player,
				back > 0
						? Component.translatable("message.melnevex_tech.rope_coil.stopped", placed, back)
						: Component.translatable("message.melnevex_tech.rope_coil.unrolled", placed));

		level.playSound(null, start, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
		level.gameEvent(player, GameEvent.BLOCK_PLACE, start);
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// Keep this 32 in step with the unroll length above, or the tooltip will state a different
		// run.
		tooltip.accept(Component.translatable("item.melnevex_tech.rope_coil.tip", 32).withStyle(ChatFormatting.GRAY));
		tooltip.accept(Component.translatable("item.melnevex_tech.rope_coil.use").withStyle(ChatFormatting.DARK_GRAY));
	}
}
