/*
 * Keeps one PipeSide value per face in the blockstate and derives both connections and hitbox from
 * it. sideTo judges one face from the block beyond it, refreshed applies that to all six faces,
 * and refresh writes the result back only when it differs. Placement computes the state up front,
 * then a newly placed cable schedules a one-tick recheck; neighbour updates and that tick both
 * refresh. Hitboxes come from a 64-entry table built once in the static initialiser, indexed by a
 * six-bit mask of connected faces.
 */
package com.melnevex.tech.computer.bus;

import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.net.NetHost;
import com.melnevex.tech.computer.rack.ConsoleBlock;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A data cable of a given {@link #tier()}. It has no block entity: each face's connection is kept in the blockstate
 * and recomputed when a neighbour changes, and the cable grid is invalidated whenever a cable is placed or removed.
 */
public final class DataCableBlock extends Block {

    /** The connection state of each face. */
    public static final Map<Direction, EnumProperty<PipeSide>> SIDES = new EnumMap<>(Direction.class);

    /** The cable's cross-section width, in pixels. */
    public static final int WIDTH = 4;

    /**
     * Indexed by a mask with bit d.ordinal() set for each connected face; six faces give 2^6 = 64
     * entries.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];

    static {
        for (Direction d : Direction.values()) {
            // Each property takes its direction's name, so every cable state carries six PipeSide
            // properties keyed by face.
            SIDES.put(d, EnumProperty.create(d.getName(), PipeSide.class));
        }
        for (int mask = 0; mask < 64; mask++) {
            // Precomputing every combination leaves getShape with only an array lookup.
            SHAPES[mask] = shape(mask);
        }
    }

    private final int tier;

    public DataCableBlock(int tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
        // Setting all six faces to NONE makes a fresh cable's default state unconnected.
        BlockState state = stateDefinition.any();
        for (EnumProperty<PipeSide> p : SIDES.values()) {
            state = state.setValue(p, PipeSide.NONE);
        }
        registerDefaultState(state);
    }

    public int tier() {
        return tier;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        SIDES.values().forEach(builder::add);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return refreshed(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int mask = 0;
        for (Direction d : Direction.values()) {
            // Only faces whose value reports connected() add an arm; connections DOWN (ordinal 0)
            // and NORTH (ordinal 2) give mask 0b101 = 5.
            if (state.getValue(SIDES.get(d)).connected()) mask |= 1 << d.ordinal();
        }
        return SHAPES[mask];
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);

        // Grid bookkeeping and tick scheduling happen only on the server.
        if (level instanceof ServerLevel server) {
            GridManager.of(server).invalidate(pos);
            // The recheck is scheduled only when the block itself changed, so refresh's own state
            // rewrites of an existing cable schedule no further ticks.
            if (!state.is(oldState.getBlock())) server.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        refresh(level, pos, state);
        super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        refresh(level, pos, state);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        GridManager.of(level).invalidate(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    private static void refresh(Level level, BlockPos pos, BlockState state) {
        BlockState updated = refreshed(level, pos, state);
        // Blockstates are shared canonical instances, so identity comparison detects change;
        // skipping unchanged writes avoids needless block updates to neighbours.
        if (updated != state) level.setBlock(pos, updated, Block.UPDATE_ALL);
    }

    static BlockState refreshed(Level level, BlockPos pos, BlockState state) {
        BlockState updated = state;
        for (Direction d : Direction.values()) {
            // Every face is overwritten, so the incoming state's connection values never carry
            // over.
            updated = updated.setValue(SIDES.get(d), sideTo(level, pos, d));
        }
        return updated;
    }

    /**
     * Other cables join as pipes; terminals and consoles connect unless their front faces the cable; routers and
     * exchanges (network hosts) connect; any other block connects only if it exposes a device on that face.
     */
    static PipeSide sideTo(Level level, BlockPos pos, Direction d) {
        BlockPos other = pos.relative(d);
        // An unloaded neighbour reads as NONE instead of being loaded, so a cable at a chunk edge
        // shows no connection there until a later refresh.
        if (!level.isLoaded(other)) return PipeSide.NONE;

        BlockState there = level.getBlockState(other);
        if (there.getBlock() instanceof DataCableBlock) return PipeSide.PIPE;
        // A terminal or console never connects through its front face.
        if (there.getBlock() instanceof TerminalBlock) {
            // d points from the cable to the neighbour, so the neighbour's face toward the cable
            // is d.getOpposite(); with a terminal to the east, FACING == WEST means its front
            // faces the cable and the side stays NONE.
            return there.getValue(TerminalBlock.FACING) == d.getOpposite() ? PipeSide.NONE : PipeSide.BLOCK;
        }
        if (there.getBlock() instanceof ConsoleBlock) {
            return there.getValue(ConsoleBlock.FACING) == d.getOpposite() ? PipeSide.NONE : PipeSide.BLOCK;
        }
        // A router's ports and an exchange's card are reached through the plug, which their own faces filter.
        if (level.getBlockEntity(other) instanceof NetHost) return PipeSide.BLOCK;
        // The capability is asked for on the neighbour's face that touches the cable, matching the
        // Plug faces DataNetwork uses.
        return level.getCapability(DeviceCapabilities.DEVICE, other, d.getOpposite()) != null
                ? PipeSide.BLOCK : PipeSide.NONE;
    }

    private static VoxelShape shape(int mask) {
        // With WIDTH 4 this gives low 6.0 and high 10.0, a 4-pixel core centred in the 0 to 16
        // pixel block.
        double low = 8.0 - WIDTH / 2.0;
        double high = 8.0 + WIDTH / 2.0;
        VoxelShape shape = box(low, low, low, high, high, high);
        for (Direction d : Direction.values()) {
            if ((mask & (1 << d.ordinal())) == 0) continue;

            // Each arm runs from the core's face out to the block edge on that side, e.g. NORTH
            // spans z 0.0 to 6.0.
            shape = Shapes.or(shape, switch (d) {
                case DOWN -> box(low, 0.0, low, high, low, high);
                case UP -> box(low, high, low, high, 16.0, high);
                case NORTH -> box(low, low, 0.0, high, high, low);
                case SOUTH -> box(low, low, high, high, high, 16.0);
                case WEST -> box(0.0, low, low, low, high, high);
                case EAST -> box(high, low, low, 16.0, high, high);
            });
        }
        return shape;
    }
}
