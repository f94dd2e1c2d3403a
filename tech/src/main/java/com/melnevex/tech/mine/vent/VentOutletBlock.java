/*
 * Gives the vent outlet one state property, the direction it faces, and keeps it right when the
 * block is placed, rotated or mirrored.
 */
package com.melnevex.tech.mine.vent;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The end of a vent duct: air from the duct leaves into the block it faces
 * ({@link #FACING}). Like the duct it has no behaviour of its own; fans find
 * it when they walk their duct ({@link Ducts#walk}).
 */
public final class VentOutletBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public VentOutletBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Outlets made without a placement context face down.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** The outlet blows away from the face it was placed on. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The clicked face points from the block clicked on toward the new outlet, so clicking the
        // top of a block gives an outlet facing up.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirroring turn the facing along with the block, so an outlet in a moved or
        // copied structure keeps pointing the same way relative to it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }
}
