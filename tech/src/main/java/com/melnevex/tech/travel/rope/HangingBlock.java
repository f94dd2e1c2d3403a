package com.melnevex.tech.travel.rope;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/**
 * Base for blocks that hang in a vertical run: each piece either hangs from the one above or holds on its own, and a
 * piece that loses its hold drops the run that depends on it.
 */
public abstract class HangingBlock extends Block implements SimpleWaterloggedBlock {
	public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

	protected HangingBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/** Whether {@code below} hangs from {@code above}. */
	protected abstract boolean hangsFrom(BlockState above, BlockState below);

	/**
	 * Whether this block keeps its place with nothing above to hang from, such as a wall or a
	 * ceiling it is fixed to.
	 */
	protected abstract boolean heldOnItsOwn(BlockState state, LevelReader level, BlockPos pos);

	/** Whether this block is tied to its neighbour in {@code toward}. */
	protected abstract boolean tiedTowards(BlockState state, Direction toward);

	protected BlockState updateLooks(BlockState state, Direction toward, BlockState neighbour) {
		return state;
	}

	/** Whether a hanging block may be put into this state: replaceable, and either empty or water. */
	public static boolean free(BlockState state) {
		FluidState fluid = state.getFluidState();
		return state.canBeReplaced() && (fluid.isEmpty() || fluid.is(FluidTags.WATER));
	}

	/**
	 * What the tile {@code depth} below a holding point connects to.
	 */
	public RopeRules.Link link(LevelReader level, BlockPos top, int depth) {
		BlockPos pos = top.below(depth);
		BlockState state = level.getBlockState(pos);
		// A tile that does not hang from the one above ends the run, even if it could hold on its
		// own.
		if (!hangsFrom(level.getBlockState(pos.above()), state)) {
			return RopeRules.Link.NONE;
		}
		return heldOnItsOwn(state, level, pos) ? RopeRules.Link.TIED : RopeRules.Link.HANGS;
	}

	/** The lowest block of the run hanging from {@code pos}. */
	public BlockPos bottomOf(LevelReader level, BlockPos pos) {
		// pullLength counts the starting block itself, so a run of 3 gives pos.below(2); a lone
		// block gives pos itself.
		return pos.below(RopeRules.pullLength(depth -> link(level, pos, depth), depthLimit(level, pos)) - 1);
	}

	/** How many blocks lie between {@code pos} and the bottom of the world. */
	private static int depthLimit(LevelReader level, BlockPos pos) {
		// Clamped to zero so a position at or below the world floor never yields a negative search
		// depth.
		return Math.max(0, pos.getY() - level.getMinY());
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		return hangsFrom(level.getBlockState(pos.above()), state) || heldOnItsOwn(state, level, pos);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		if (state.getValue(WATERLOGGED)) {
			ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
		}
		// Only the block above and the block this one is tied to can take away its hold, so other
		// neighbours never trigger a survival check.
		if (direction == Direction.UP || tiedTowards(state, direction)) {
			if (!state.canSurvive(level, pos)) {
				// The fall is deferred by one tick rather than done here, because updateShape only
				// receives a LevelReader and cannot remove blocks or spawn drops.
				ticks.scheduleTick(pos, this, 1);
			}
		}
		return updateLooks(state, direction, neighbour);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Skipped when the old state was this same block, so a state change such as END flipping
		// never schedules a fall.
		if (!level.isClientSide() && !oldState.is(this) && !state.canSurvive(level, pos)) {
			level.scheduleTick(pos, this, 1);
		}
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		if (!state.canSurvive(level, pos)) {
			fall(level, pos);
		}
	}

	/** Cut the block that lost its hold and drop the whole stretch that was depending on it. */
	void fall(ServerLevel level, BlockPos pos) {
		// fallLength decides how much of the run below goes with this block; every removed block
		// is returned as dropped items at the cut point.
		int count = RopeRules.fallLength(depth -> link(level, pos, depth), depthLimit(level, pos));
		remove(level, pos, count);
		for (int size : RopeRules.stacks(count, asItem().getDefaultMaxStackSize())) {
			popResource(level, pos, new ItemStack(asItem(), size));
		}
	}

	/** Replace {@code count} blocks from {@code top} downward with their fluid, bottom first. Flags: updates clients (2) + notifies neighbours (1). */
	static void remove(Level level, BlockPos top, int count) {
		// Going bottom first means each block removed has nothing left hanging from it, so no
		// neighbour update starts a second fall partway down.
		for (int i = count - 1; i >= 0; i--) {
			BlockPos pos = top.below(i);
			level.setBlock(pos, level.getBlockState(pos).getFluidState().createLegacyBlock(), 2 | 1);
		}
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		if (level instanceof ServerLevel server) {
			// Everything hanging below the broken block goes with it, straight to the player.
			int count = RopeRules.pullLength(depth -> link(server, pos, depth), depthLimit(server, pos));
			if (count > 1) {
				remove(server, pos.below(), count - 1);
				if (!player.preventsBlockDrops()) {
					give(player, count - 1);
				}
			}
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
			@Nullable BlockEntity blockEntity, ItemStack destroyedWith) {
		player.awardStat(Stats.BLOCK_MINED.get(this));
		player.causeFoodExhaustion(0.005F);
		// Drops go into the inventory instead of the world, overflowing onto the ground like the
		// pulled run.
		for (ItemStack drop : getDrops(state, level, pos, blockEntity, player, destroyedWith)) {
			give(player, drop);
		}
	}

	void give(Player player, int count) {
		for (int size : RopeRules.stacks(count, asItem().getDefaultMaxStackSize())) {
			give(player, new ItemStack(asItem(), size));
		}
	}

	static void give(Player player, ItemStack stack) {
		player.addItem(stack);
		// addItem shrinks the stack by what fit, so anything left over is dropped at the player.
		if (!stack.isEmpty()) {
			player.drop(stack, false, Prediction.SERVER_ONLY);
		}
	}

	@Override
	protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
		// Holding the same item lets a click on a placed block replace it instead of placing
		// beside it.
		return context.getItemInHand().is(asItem());
	}

	@Override
	protected FluidState getFluidState(BlockState state) {
		return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
	}

	@Override
	public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
		return 60;
	}

	@Override
	public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
		return 30;
	}
}
