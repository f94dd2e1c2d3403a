/*
 * Defines the gateway frame block, whose only state is a horizontal AXIS of X or Z. The facing
 * method builds the state for a gateway's direction, and rotate keeps the axis correct when the
 * block is rotated.
 */
package com.melnevex.tech.reality;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A block of a gateway's frame. It is stamped by the gateway when placed and
 * lies in the gateway's plane: {@link #AXIS} is the axis the gateway faces
 * along. A frame block broken or turned breaks the doorway.
 */
public final class GatewayFrameBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class,
            List.of(Direction.Axis.X, Direction.Axis.Z));

    public GatewayFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    /** The frame state for a gateway facing this way. */
    public static BlockState facing(Direction facing) {
        // AXIS holds only X and Z, so any facing not on the X axis, including up and down, maps to
        // Z.
        Direction.Axis axis = facing.getAxis() == Direction.Axis.X ? Direction.Axis.X : Direction.Axis.Z;
        return RealityContent.GATEWAY_FRAME.get().defaultBlockState().setValue(AXIS, axis);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A quarter turn swaps X and Z. A half turn or no turn leaves the axis unchanged, since a
        // plane turned 180 degrees lies along the same axis.
        if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
            return state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return state;
    }
}
