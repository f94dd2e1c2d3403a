/*
 * A rope ladder segment whose facing decides both what holds it up and which neighbours it links
 * to. Segments in a column link only when they share a facing. A segment holds on its own against
 * a sturdy wall behind it, or, as the top of a column, under a block that can hold its centre.
 * Placement picks the first facing that survives, trying the ladder above, then the clicked face,
 * then the look directions, and returns null when none does.
 */
package com.melnevex.tech.travel.rope;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A ladder that hangs. It faces a wall the way a vanilla ladder does and has the
 * vanilla ladder's shape.
 */
public final class RopeLadderBlock extends HangingBlock {

    /**
     * Reuses vanilla's horizontal facing property, so its values index LadderBlock.SHAPES
     * directly.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    public RopeLadderBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to facing north and dry. WATERLOGGED is inherited from HangingBlock.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WATERLOGGED);
    }

    @Override
    protected boolean hangsFrom(final BlockState above, final BlockState below) {
        // Both must be rope ladders with the same facing, so a ladder below that faces another way
        // does not count as hanging from this one.
        return above.is(this)
                && below.is(this)
                && above.getValue(FACING) == below.getValue(FACING);
    }

    @Override
    protected boolean heldOnItsOwn(final BlockState state, final LevelReader level, final BlockPos pos) {
        Direction facing = state.getValue(FACING);

        // A sturdy face on the wall behind the ladder holds it there.
        BlockPos wall = pos.relative(facing.getOpposite());
        // For example, a segment facing north looks at the block to its south, and that block's
        // north face must be sturdy.
        if (level.getBlockState(wall).isFaceSturdy(level, wall, facing)) {
            return true;
        }

        // The top segment can also hang from the underside of the block above.
        BlockPos above = pos.above();
        // Ruling out another ladder above limits this case to the column's top segment.
        return !level.getBlockState(above).is(this)
                && Block.canSupportCenter(level, above, Direction.DOWN);
    }

    @Override
    protected boolean tiedTowards(final BlockState state, final Direction direction) {
        // The segment is tied only towards its wall, which is the direction opposite its facing.
        return direction == state.getValue(FACING).getOpposite();
    }

    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Water already in the space makes every candidate state waterlogged.
        BlockState base = defaultBlockState()
                .setValue(WATERLOGGED, level.getFluidState(pos).is(Fluids.WATER));

        // Below another rope ladder, keep its facing.
        BlockState above = level.getBlockState(pos.above());
        if (above.is(this)) {
            BlockState state = base.setValue(FACING, above.getValue(FACING));
            // Each candidate is checked with canSurvive, so a facing with nothing to hold it is
            // passed over.
            if (state.canSurvive(level, pos)) {
                return state;
            }
        }

        // Then the clicked face, if it is horizontal.
        Direction face = context.getClickedFace();
        if (face.getAxis().isHorizontal()) {
            BlockState state = base.setValue(FACING, face);
            if (state.canSurvive(level, pos)) {
                return state;
            }
        }

        // Then the horizontal directions the player is looking in, nearest first.
        for (Direction look : context.getNearestLookingDirections()) {
            if (look.getAxis().isHorizontal()) {
                // The facing is the opposite of the look direction, which puts the wall that holds
                // the ladder straight ahead of the player.
                BlockState state = base.setValue(FACING, look.getOpposite());
                if (state.canSurvive(level, pos)) {
                    return state;
                }
            }
        }
        // No facing survived, so null is returned and nothing is placed.
        return null;
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context
    ) {
        return LadderBlock.SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        // Mirroring is done by finding the rotation that maps this facing to its mirror image and
        // reusing rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
