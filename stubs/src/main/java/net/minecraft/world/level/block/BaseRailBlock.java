// Stand-in for Minecraft's net.minecraft.world.level.block.BaseRailBlock
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;

/** A base rail block. */
public abstract class BaseRailBlock extends Block {
    protected BaseRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The property holding which way the rail runs. */
    public abstract net.minecraft.world.level.block.state.properties.Property<net.minecraft.world.level.block.state.properties.RailShape> getShapeProperty();

    /**
     * A rail laid joins the rails beside it that have an end free (or point at it), up to two, and
     * they turn to meet it, as the game's rail state does; the stand-in lays flat runs only.
     */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
        if (old.is(this) || level.isClientSide()) return;
        List<Direction> joins = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos at = pos.relative(d);
            // Only rails at the same height are looked at; the game's rail state also joins rails
            // one block above or below.
            if (joins.size() < 2 && level.getBlockState(at).getBlock() instanceof BaseRailBlock
                    && (exits(level.getBlockState(at)).contains(d.getOpposite()) || ends(level, at).size() < 2)) joins.add(d);
        }
        if (joins.isEmpty()) return;
        level.setBlock(pos, state.setValue(getShapeProperty(), shape(joins.get(0), joins.size() > 1 ? joins.get(1) : joins.get(0).getOpposite())), UPDATE_ALL);
        for (Direction d : joins) {
            BlockPos at = pos.relative(d);
            BlockState there = level.getBlockState(at);
            if (exits(there).contains(d.getOpposite())) continue;
            List<Direction> other = ends(level, at);
            level.setBlock(at, there.setValue(((BaseRailBlock) there.getBlock()).getShapeProperty(),
                    shape(d.getOpposite(), other.isEmpty() ? d : other.get(0))), UPDATE_ALL);
        }
    }

    /** The ends of the rail at {@code pos} that meet a rail pointing back at it. */
    private static List<Direction> ends(Level level, BlockPos pos) {
        List<Direction> ends = new ArrayList<>();
        for (Direction d : exits(level.getBlockState(pos))) {
            BlockState next = level.getBlockState(pos.relative(d));
            if (next.getBlock() instanceof BaseRailBlock && exits(next).contains(d.getOpposite())) ends.add(d);
        }
        return ends;
    }

    /** The two sides a rail in this state runs to. */
    private static List<Direction> exits(BlockState state) {
        return switch (state.getValue(((BaseRailBlock) state.getBlock()).getShapeProperty())) {
            case NORTH_SOUTH, ASCENDING_NORTH, ASCENDING_SOUTH -> List.of(Direction.NORTH, Direction.SOUTH);
            case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST -> List.of(Direction.EAST, Direction.WEST);
            case SOUTH_EAST -> List.of(Direction.SOUTH, Direction.EAST);
            case SOUTH_WEST -> List.of(Direction.SOUTH, Direction.WEST);
            case NORTH_WEST -> List.of(Direction.NORTH, Direction.WEST);
            case NORTH_EAST -> List.of(Direction.NORTH, Direction.EAST);
        };
    }

    /** The flat shape running between two sides. */
    private static RailShape shape(Direction a, Direction b) {
        if (a.getAxis() == b.getAxis()) return a.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
        boolean north = a == Direction.NORTH || b == Direction.NORTH;
        boolean east = a == Direction.EAST || b == Direction.EAST;
        return north ? east ? RailShape.NORTH_EAST : RailShape.NORTH_WEST : east ? RailShape.SOUTH_EAST : RailShape.SOUTH_WEST;
    }
}
