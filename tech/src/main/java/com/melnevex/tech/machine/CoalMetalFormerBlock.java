/*
 * Furnace-style block holding facing and lit state that creates the forming block entity, opens
 * its menu with the block position written to the menu buffer, and ticks the entity only on the
 * server.
 */
package com.melnevex.tech.machine;

import com.melnevex.tech.MelneVexTech;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Block twin of the vanilla furnace (facing + lit, same orientation storage),
 * wired to the custom screen and block entity.
 */
public final class CoalMetalFormerBlock extends AbstractFurnaceBlock {
    public CoalMetalFormerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks face north and start unlit; the entity's tick switches LIT while a cycle
        // runs.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        return simpleCodec(CoalMetalFormerBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoalMetalFormerBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof CoalMetalFormerBlockEntity blockEntity) {
            // The position written here is what the menu's buffer constructor reads on the client.
            player.openMenu(blockEntity, buffer -> buffer.writeBlockPos(pos));
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; on the server createTickerHelper returns a ticker only when
        // the type matches FORMER_ENTITY, which is why the cast holds.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, MelneVexTech.FORMER_ENTITY.get(),
                (l, pos, s, blockEntity) -> CoalMetalFormerBlockEntity.tick(l, pos, s, (CoalMetalFormerBlockEntity) blockEntity));
    }
}
