/*
 * Declares the exchange block as a horizontally facing block with an on/off light flag, creates an
 * ExchangeBlockEntity for it, and runs that entity's serverTick each tick. The ticker is handed
 * out on the server only, and only for the exchange entity type registered in NetContent.
 */
package com.melnevex.tech.computer.net;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jspecify.annotations.Nullable;

/** The exchange block: faces the player who placed it, lit while it runs; its block entity ticks on the server. */
public final class ExchangeBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public ExchangeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north and is unlit; placement below overrides only the facing,
        // so a new block always starts with LIT false.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its properties alone, since the class keeps no other
        // fields.
        return simpleCodec(ExchangeBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The context's horizontal direction is the way the player is looking, so its opposite
        // turns the front back toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ExchangeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null here means client copies never tick, and neither does any block entity of
        // another type placed on this block.
        if (level.isClientSide() || type != NetContent.EXCHANGE_ENTITY.get()) {
            return null;
        }
        // Both casts hold only because of the guard above: the level is server-side and the
        // entity's type matched EXCHANGE_ENTITY.
        return (l, pos, s, be) -> ((ExchangeBlockEntity) be).serverTick((ServerLevel) l);
    }
}
