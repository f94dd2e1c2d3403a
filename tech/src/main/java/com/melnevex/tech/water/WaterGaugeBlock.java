/*
 * Defines a wall- or floor-mounted block whose WaterGaugeBlockEntity holds the water reading.
 * Placement fixes which way the sensor points. Using it on the server takes a fresh reading and
 * shows its description in the player's overlay. Comparators draw their strength from the entity's
 * signal(), and on the server a ticker calls serverTick each tick.
 */
package com.melnevex.tech.water;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A water level gauge: its sensor faces {@link #FACING} and reads the water
 * there; a comparator reads the level from it and shows the reading when
 * used. See {@link WaterGaugeBlockEntity}.
 */
public final class WaterGaugeBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public WaterGaugeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(WaterGaugeBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** The sensor faces the block it was placed against, or away from the placer on a floor. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // A horizontal clicked face means a side was clicked, so the sensor points back at that
        // block: clicking a block's EAST face gives WEST. A top or bottom click has no wall to
        // face and uses the placer's horizontal direction.
        Direction sensor = face.getAxis().isHorizontal() ? face.getOpposite() : ctx.getHorizontalDirection();
        return defaultBlockState().setValue(FACING, sensor);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof WaterGaugeBlockEntity gauge) {
            // The reading is refreshed before describe() so the overlay shows the current level,
            // not the value left from the last tick.
            gauge.read(server);
            player.sendOverlayMessage(gauge.describe());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // A missing or foreign block entity at this position yields signal 0.
        return level.getBlockEntity(pos) instanceof WaterGaugeBlockEntity gauge ? gauge.signal() : 0;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WaterGaugeBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // A null ticker means no ticking, so clients and any other block entity type get none.
        if (level.isClientSide() || type != WaterControlContent.WATER_GAUGE_ENTITY.get()) return null;
        // The unchecked cast to T rests on the type check above, which proves T is the gauge's
        // entity type.
        return (BlockEntityTicker<T>) (BlockEntityTicker<WaterGaugeBlockEntity>) (l, p, s, gauge) -> {
            // serverTick takes a ServerLevel, so the ticker's Level is narrowed here.
            if (l instanceof ServerLevel server) gauge.serverTick(server);
        };
    }
}
