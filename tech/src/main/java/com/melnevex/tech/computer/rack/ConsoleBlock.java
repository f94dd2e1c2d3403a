/*
 * Declares the console as a horizontally facing block with a ConsoleBlockEntity behind it. Using
 * it with an empty hand asks the entity to open its screen for the server-side player. The
 * entity's serverTick runs every tick, but only on the server.
 */
package com.melnevex.tech.computer.rack;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

/** The console: a screen facing the player who placed it, driving racks and routers it reaches. */
public final class ConsoleBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public ConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Unlike the network blocks, the console has no LIT property; FACING is its only state.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(ConsoleBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the placer's horizontal view direction, so the screen faces the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ConsoleBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the player is not a ServerPlayer, so only the server calls open; a missing
        // or foreign block entity is skipped without error.
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof ConsoleBlockEntity console) {
            console.open(server);
        }
        // SUCCESS is returned on both sides even when nothing opened, so the hand swings and no
        // further use is tried.
        return InteractionResult.SUCCESS;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker exists only server-side and only for CONSOLE_ENTITY, so the cast on the next
        // line cannot fail.
        if (level.isClientSide() || type != RackContent.CONSOLE_ENTITY.get()) {
            return null;
        }
        // The level is cast to ServerLevel because client-side levels were already filtered out.
        return (l, pos, s, be) -> ((ConsoleBlockEntity) be).serverTick((ServerLevel) l);
    }
}
