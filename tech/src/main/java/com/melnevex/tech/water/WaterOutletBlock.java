/*
 * Turns player use and redstone into open or shut state on the outlet's block entity and drives
 * its server tick. The block state stores only FACING, which can be any of six directions. A plain
 * use flips the shut state and then reports. A sneaking use only reports. Every neighbor update
 * passes the current redstone input to the entity. The water handling itself runs in the entity's
 * serverTick, which a server-only ticker calls on every tick.
 */
package com.melnevex.tech.water;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * An outlet basin: piped water pools in it and pours out of its mouth, which
 * faces {@link #FACING}. Using it toggles it open or shut (sneaking reads it);
 * a redstone signal holds it shut. See {@link WaterOutletBlockEntity}.
 */
public final class WaterOutletBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public WaterOutletBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** The mouth faces away from the block it was placed against. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The clicked face is used as is. Clicking the north face of a wall gives FACING NORTH, so
        // the mouth points out of the wall toward the placer's side.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only a server level with an outlet entity at pos reacts. The client just gets success so
        // the arm swings.
        if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof WaterOutletBlockEntity outlet) {
            // setShut(open()) flips the state: an open outlet gets shut = true and a shut one gets
            // false.
            if (!player.isSecondaryUseActive()) outlet.setShut(outlet.open());
            // Described after any toggle, so the message shows the new state.
            Component line = outlet.describe();
            player.sendOverlayMessage(line);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
        if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof WaterOutletBlockEntity outlet) {
            // Sends the current signal level, not an edge. Every neighbor change resends true or
            // false, so the entity can receive the same value many times. Within this block,
            // redstone is read only on neighbor changes, not at placement.
            outlet.redstone(level.hasNeighborSignal(pos));
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Keeps the mouth pointing the same way relative to the block when a structure is rotated.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Keeps the mouth consistent when a structure is mirrored.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WaterOutletBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // No ticker on clients or for any other entity type.
        if (level.isClientSide() || type != WaterControlContent.WATER_OUTLET_ENTITY.get()) return null;
        // The double cast fits the outlet-typed lambda to the generic T. The type check above
        // makes it match.
        return (BlockEntityTicker<T>) (BlockEntityTicker<WaterOutletBlockEntity>) (l, p, s, outlet) -> {
            if (l instanceof ServerLevel server) outlet.serverTick(server);
        };
    }
}
