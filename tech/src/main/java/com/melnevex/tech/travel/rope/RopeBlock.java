package com.melnevex.tech.travel.rope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * One block of rope.
 *
 * <p>
 * A rope is either hanging from a ceiling or tied to a wall with the line running down from it. Both are the same
 * block, and a run of rope is nothing but such blocks in a row.
 */
public final class RopeBlock extends HangingBlock {
	/**
	 * DOWN is left out: a rope never anchors to the floor, so placement must skip it.
	 */
	public static final EnumProperty<Direction> ANCHOR = EnumProperty.create("anchor", Direction.class,
			Direction.UP, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
	/** Whether no rope hangs below this block. */
	public static final BooleanProperty END = BooleanProperty.create("end");

	private static final VoxelShape STRAND = box(5, 0, 5, 11, 16, 11);
	/** The strand plus the knot reaching out to the wall it is tied to, per side. */
	private static final Map<Direction, VoxelShape> TIED = Shapes.rotateHorizontal(
			Shapes.or(STRAND, box(6.5, 10, 0, 9.5, 14, 5)));

	public RopeBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any()
				.setValue(ANCHOR, Direction.UP)
				.setValue(END, true)
				.setValue(WATERLOGGED, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(ANCHOR, END, WATERLOGGED);
	}

	@Override
	protected boolean hangsFrom(BlockState above, BlockState below) {
		// A block tied to a wall never hangs from the rope above it, so a tied block starts a new
		// run.
		return above.is(this) && below.is(this) && below.getValue(ANCHOR) == Direction.UP;
	}

	@Override
	protected boolean heldOnItsOwn(BlockState state, LevelReader level, BlockPos pos) {
		Direction anchor = state.getValue(ANCHOR);
		if (anchor == Direction.UP) {
			BlockPos above = pos.above();
			// A rope directly above means this block hangs rather than holds, even if that rope's
			// bottom face could support it.
			return !level.getBlockState(above).is(this) && Block.canSupportCenter(level, above, Direction.DOWN);
		}
		BlockPos on = pos.relative(anchor);
		return level.getBlockState(on).isFaceSturdy(level, on, anchor.getOpposite());
	}

	@Override
	protected boolean tiedTowards(BlockState state, Direction toward) {
		return toward == state.getValue(ANCHOR);
	}

	@Override
	protected BlockState updateLooks(BlockState state, Direction toward, BlockState neighbour) {
		// Only the block below decides whether this is the end of the line.
		return toward == Direction.DOWN ? state.setValue(END, !hangsFrom(state, neighbour)) : state;
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		Level level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		BlockState base = defaultBlockState().setValue(WATERLOGGED, level.getFluidState(pos).is(Fluids.WATER));

		// Try the face that was clicked first, then straight up, then the horizontal directions the player
		// is looking along.
		List<Direction> tries = new ArrayList<>();
		// The clicked face points away from the surface, so its opposite is the direction of the
		// block that was clicked.
		tries.add(context.getClickedFace().getOpposite());
		tries.add(Direction.UP);
		for (Direction d : context.getNearestLookingDirections()) {
			if (d.getAxis().isHorizontal()) {
				tries.add(d);
			}
		}

		for (Direction anchor : tries) {
			// ANCHOR has no DOWN value.
			if (anchor == Direction.DOWN) {
				continue;
			}
			BlockState state = base.setValue(ANCHOR, anchor);
			if (state.canSurvive(level, pos)) {
				// END is set here because updateLooks only runs on later neighbour changes.
				return state.setValue(END, !hangsFrom(state, level.getBlockState(pos.below())));
			}
		}
		return null;
	}

	/**
	 * The state of a rope hanging straight down at {@code pos}, with {@link #END} read from the block below.
	 */
	BlockState hangingAt(LevelReader level, BlockPos pos) {
		BlockState state = defaultBlockState()
				.setValue(ANCHOR, Direction.UP)
				.setValue(WATERLOGGED, level.getFluidState(pos).is(Fluids.WATER));
		return state.setValue(END, !hangsFrom(state, level.getBlockState(pos.below())));
	}

	/**
	 * Fill a column downward from {@code start} with up to {@code max} rope blocks, beginning with {@code first},
	 * stopping at the first space that is not free.
	 *
	 * @return how many blocks were placed
	 */
	int unroll(ServerLevel level, BlockPos start, BlockState first, int max) {
		int count = RopeRules.unrollLength(
				depth -> {
					BlockPos pos = start.below(depth);
					// Stops at the world edge as well as at any space that is not free.
					return level.isInWorldBounds(pos) && free(level.getBlockState(pos));
				},
				max);
		for (int i = 0; i < count; i++) {
			BlockPos pos = start.below(i);
			// Only the first block keeps the caller's anchor; every later block hangs straight
			// down from the one above.
			BlockState state = i == 0
					? first.setValue(WATERLOGGED, level.getFluidState(pos).is(Fluids.WATER))
					: hangingAt(level, pos);
			// Placed top first, so each later block already has rope above it when its neighbours
			// are updated.
			level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
		}
		return count;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		Direction anchor = state.getValue(ANCHOR);
		return anchor == Direction.UP ? STRAND : TIED.get(anchor);
	}

	// A rappelling player is moved by entityInside instead of climbing.
	@Override
	public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, @Nullable LivingEntity entity) {
		// When entity is null or not a player the rope always acts as a ladder.
		return !(entity instanceof Player player && rappelling(player));
	}

	/** Whether the player is rappelling: sneaking and not flying. */
	static boolean rappelling(Player player) {
		return player.isShiftKeyDown() && !player.getAbilities().flying;
	}

	@Override
	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
			InsideBlockEffectApplier effects, boolean isPrecise) {
		// Only the block at the player's own position acts, so a player touching two rope blocks
		// is moved once per tick.
		if (!(entity instanceof Player player) || !pos.equals(player.blockPosition())) {
			return;
		}
		if (player.isSpectator() || player.getAbilities().flying || player.isPassenger() || player.isFallFlying()) {
			return;
		}

		boolean rappelling = rappelling(player);
		Vec3 v = player.getDeltaMovement();
		player.setDeltaMovement(
				RopeMotion.sideways(v.x, rappelling),
				RopeMotion.vertical(v.y, rappelling),
				RopeMotion.sideways(v.z, rappelling));
		// Resetting every tick means a long rappel never deals fall damage on landing.
		player.resetFallDistance();
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		Direction anchor = state.getValue(ANCHOR);
		// An UP anchor is the same under any rotation or mirror.
		return anchor == Direction.UP ? state : state.setValue(ANCHOR, rotation.rotate(anchor));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		Direction anchor = state.getValue(ANCHOR);
		return anchor == Direction.UP ? state : state.setValue(ANCHOR, mirror.mirror(anchor));
	}
}
