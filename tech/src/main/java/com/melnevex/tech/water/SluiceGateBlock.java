/*
 * A horizontally facing block that acts as a water cell: its capacity in eighths is its OPENING
 * value, and its fluid state comes from the water it stores. Hand use and neighbour updates go to
 * the SluiceGateBlockEntity, as a crank or a redstone signal. Placement schedules a one-tick check
 * that reads redstone and retargets the gate. The outline is taken from a precomputed table
 * indexed by facing axis and opening, and the leaf rises as the gate opens.
 */
package com.melnevex.tech.water;

import com.melnevex.core.environment.WaterCell;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A sluice gate: a water cell whose capacity is its opening, cranked by hand or driven by redstone.
 *  See {@link SluiceGateBlockEntity}. */
public final class SluiceGateBlock extends HorizontalDirectionalBlock implements EntityBlock, WaterCell {
    /** How far the gate is open, 0–8: sets the shape and how much water the gate can hold. */
    public static final IntegerProperty OPENING = IntegerProperty.create("opening", 0, 8);
    /** Standing water in eighths, capped by the opening. */
    public static final IntegerProperty WATER = IntegerProperty.create("water", 0, 8);

    public SluiceGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new gate defaults to closed and dry; getStateForPlacement then overrides the facing.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(OPENING, 0).setValue(WATER, 0));
    }

    @Override
    protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(SluiceGateBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPENING, WATER);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState state = defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
        // Placed into water: fully open, keeping the water that was there.
        FluidState fluid = ctx.getLevel().getFluidState(ctx.getClickedPos());
        // A gate placed into water starts fully open and keeps the fluid amount, capped at 8. A
        // flowing amount of 5 gives WATER 5, and a dry spot leaves the gate closed.
        if (fluid.is(FluidTags.WATER) && fluid.getAmount() > 0) {
            state = state.setValue(OPENING, 8)
                    .setValue(WATER, Math.min(8, fluid.getAmount()));
        }
        return state;
    }

    @Override public int waterCapacity(BlockState state) { return state.getValue(OPENING); }
    /**
     * Reports at most the opening. A state with WATER 6 and OPENING 3 holds 3, so closing a gate
     * caps its readable water without rewriting the state.
     */
    @Override public int water(BlockState state) {
        return Math.min(state.getValue(WATER), state.getValue(OPENING));
    }
    @Override public BlockState withWater(BlockState state, int eighths) {
        // Clamps to the current opening: asking for 10 eighths at opening 5 stores 5, and a
        // negative amount stores 0.
        return state.setValue(WATER, Math.clamp(eighths, 0, state.getValue(OPENING)));
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        int water = water(state);
        // Stored eighths map straight onto a flowing, non-falling water level, and an empty gate
        // reports no fluid.
        return water <= 0 ? Fluids.EMPTY.defaultFluidState() : Fluids.WATER.getFlowing(water, false);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server cranks. Sneaking (secondary use) is passed to crank as its flag, and the
        // client also returns SUCCESS.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof SluiceGateBlockEntity be) {
            be.crank(server, player.isSecondaryUseActive(), player);
        }
        return InteractionResult.SUCCESS;
    }

    /** Passes the neighbouring redstone signal to the gate. */
    @SuppressWarnings("deprecation")
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof SluiceGateBlockEntity be) {
            be.redstone(server, level.getBestNeighborSignal(pos));
        }
    }

    /** A newly placed gate schedules a tick to pick up its redstone signal and retarget. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The tick is scheduled only when the block itself is new here, not when only its own
        // properties change.
        if (!state.is(oldState.getBlock()) && level instanceof ServerLevel server) {
            server.scheduleTick(pos, this, 1);
        }
    }

    /** Reads the redstone signal and retargets the gate (scheduled on placement). */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof SluiceGateBlockEntity be) {
            int signal = level.getBestNeighborSignal(pos);
            be.redstone(level, signal);
            be.retarget(level);
        }
    }

    /** Posts and top beam, plus the leaf below the beam down to the opening; index 1 for a north–south facing. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Z-axis facings (north or south) take the along shapes from row 1; east and west take the
        // across shapes from row 0.
        return SHAPES[state.getValue(FACING).getAxis() == Direction.Axis.Z ? 1 : 0][state.getValue(OPENING)];
    }

    private static final VoxelShape[][] SHAPES = new VoxelShape[2][9];
    static {
        for (int open = 0; open <= 8; open++) {
            // The leaf's bottom rises 1.75 pixels per step of opening: 0 reaches the floor, 4
            // starts at 7, and 8 reaches 14, where the leaf has no height and is left out.
            double sill = open * 1.75;
            // Posts stand at x 0–2 and 14–16, and a beam spans y 14–16, all within a thin slab
            // across z.
            VoxelShape along = Shapes.or(Block.box(0, 0, 6, 2, 16, 10),
                    Block.box(14, 0, 6, 16, 16, 10),
                    Block.box(0, 14, 5, 16, 16, 11));   // posts and top beam
            if (sill < 14) along = Shapes.or(along, Block.box(2, sill, 7, 14, 14, 9));   // leaf, raised by the opening
            // The same frame with x and z swapped, for gates facing east or west.
            VoxelShape across = Shapes.or(Block.box(6, 0, 0, 10, 16, 2),
                    Block.box(6, 0, 14, 10, 16, 16),
                    Block.box(5, 14, 0, 11, 16, 16));
            if (sill < 14) across = Shapes.or(across, Block.box(7, sill, 2, 9, 14, 14));
            SHAPES[0][open] = across;
            SHAPES[1][open] = along;
        }
    }
    /**
     * Mobs never plan paths through a gate, whatever its opening.
     */
    @Override protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SluiceGateBlockEntity(pos, state);
    }
}
