/*
 * Block for a fluid pipe whose state records, for each of the six directions, whether that side
 * joins another pipe, a block exposing the block fluid capability, or nothing. refreshed
 * recomputes all six sides from the neighbours on placement, on a neighbour change and on a tick
 * scheduled one tick after a fresh placement, and refresh writes the result only when it differs.
 * Placement, removal and neighbour changes are also reported to GridManager so the pipe network
 * stays current. The outline is picked from 64 prebuilt shapes by a bitmask of the connected
 * sides.
 */
package com.melnevex.tech.steam;

import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.PipeSide;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jspecify.annotations.Nullable;

/**
 * A fluid pipe: a central 6px column with a small stub toward every
 * connected side — a neighbouring pipe or a block that exposes
 * {@link Capabilities.Fluid#BLOCK}.
 */
public final class FluidPipeBlock extends Block {

    /**
     * One property per direction, named after that direction. getShape, refreshed and
     * FluidPipes.plugs all read sides through this map.
     */
    public static final Map<Direction, EnumProperty<PipeSide>> SIDES =
            new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values()) {
            SIDES.put(d, EnumProperty.create(d.getName(), PipeSide.class));
        }
    }

    public static final int WIDTH = 6;

    /**
     * Indexed by a six-bit mask with bit d.ordinal() set for each connected side. Since 2^6 = 64
     * covers every combination, getShape never builds a shape at runtime.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];

    static {
        // Mask 0 is the bare core and mask 63 is the core with all six stubs.
        for (int mask = 0; mask < SHAPES.length; mask++) SHAPES[mask] = shape(mask);
    }

    private final int tier;

    public FluidPipeBlock(int tier, Properties properties) {
        super(properties);
        this.tier = tier;
        // Every side starts as NONE, so the default state has no stubs until placement computes
        // the real connections.
        BlockState state = stateDefinition.any();
        for (EnumProperty<PipeSide> p : SIDES.values()) state = state.setValue(p, PipeSide.NONE);
        registerDefaultState(state);
    }

    public int tier() { return tier; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The constructor's setValue calls need all six side properties to be registered here
        // first.
        SIDES.values().forEach(builder::add);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Connections are computed from the current neighbours at placement, so the placed state
        // does not wait for the scheduled tick.
        return refreshed(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        int mask = 0;
        for (Direction d : Direction.values()) {
            // For example, with only UP (ordinal 1) and NORTH (ordinal 2) connected, mask = 2 + 4
            // = 6.
            if (state.getValue(SIDES.get(d)).connected()) mask |= 1 << d.ordinal();
        }
        return SHAPES[mask];
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        if (level instanceof ServerLevel server) {
            GridManager.of(server).invalidate(pos);
            // Re-check the connections one tick after a fresh placement.
            if (!state.is(old.getBlock())) server.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                   @Nullable Orientation orientation, boolean moving) {
        if (level instanceof ServerLevel server) {
            // The grid is told before refresh, which may rewrite this pipe's state.
            GridManager.of(server).neighbourChanged(pos);
        }
        refresh(level, pos, state);
        super.neighborChanged(state, level, pos, block, orientation, moving);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        refresh(level, pos, state);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
        // The grid is invalidated before super notifies the neighbours of the removal.
        GridManager.of(level).invalidate(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, moving);
    }

    private static void refresh(Level level, BlockPos pos, BlockState state) {
        BlockState updated = refreshed(level, pos, state);
        // BlockState instances are canonical for each combination of property values, so the
        // identity check skips setBlock, and the updates it would send, when no side changed.
        if (updated != state) level.setBlock(pos, updated, Block.UPDATE_ALL);
    }

    static BlockState refreshed(Level level, BlockPos pos, BlockState state) {
        for (Direction d : Direction.values()) {
            state = state.setValue(SIDES.get(d), sideTo(level, pos, d));
        }
        return state;
    }

    static PipeSide sideTo(Level level, BlockPos pos, Direction d) {
        BlockPos other = pos.relative(d);
        // Never connect into unloaded chunks.
        if (!level.isLoaded(other)) return PipeSide.NONE;
        BlockState there = level.getBlockState(other);
        // Pipes are checked before capabilities, so a neighbouring pipe always counts as PIPE and
        // never as BLOCK.
        if (there.getBlock() instanceof FluidPipeBlock) return PipeSide.PIPE;
        // The capability is queried on the neighbour's face that points back at this pipe.
        if (level.getCapability(Capabilities.Fluid.BLOCK, other, d.getOpposite()) != null)
            return PipeSide.BLOCK;
        return PipeSide.NONE;
    }

    private static VoxelShape shape(int mask) {
        // With WIDTH 6, lo = 5 and hi = 11, so the core spans pixels 5 to 11 on each axis, and
        // each stub runs from the block edge (0 or 16) to the core.
        final double lo = (16 - WIDTH) / 2.0;
        final double hi = lo + WIDTH;
        VoxelShape shape = Block.box(lo, lo, lo, hi, hi, hi);
        for (Direction d : Direction.values()) {
            if ((mask & (1 << d.ordinal())) == 0) continue;
            shape = Shapes.or(shape, switch (d) {
                case DOWN  -> Block.box(lo, 0, lo, hi, lo, hi);
                case UP    -> Block.box(lo, hi, lo, hi, 16, hi);
                case NORTH -> Block.box(lo, lo, 0, hi, hi, lo);
                case SOUTH -> Block.box(lo, lo, hi, hi, hi, 16);
                case WEST  -> Block.box(0, lo, lo, lo, hi, hi);
                case EAST  -> Block.box(hi, lo, lo, 16, hi, hi);
            });
        }
        return shape;
    }
}
