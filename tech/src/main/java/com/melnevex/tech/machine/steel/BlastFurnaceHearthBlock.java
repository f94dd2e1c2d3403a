/*
 * Declares a furnace-style block that creates a BlastFurnaceBlockEntity, opens that entity's menu
 * with its position, and ticks it on the server through HEARTH_ENTITY.
 */
package com.melnevex.tech.machine.steel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The front of the blast furnace: it holds the charge slots and runs the furnace built behind it. */
public final class BlastFurnaceHearthBlock extends AbstractFurnaceBlock {
    public BlastFurnaceHearthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        return simpleCodec(BlastFurnaceHearthBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every hearth block gets its own blast furnace entity at its position.
        return new BlastFurnaceBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof BlastFurnaceBlockEntity be) {
            // Only the position is written to the buffer; the client menu finds the hearth from
            // it.
            player.openMenu(be, buffer -> buffer.writeBlockPos(pos));
        }
    }

    /** Ticks on the server only. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Off the client, createTickerHelper matches the type against HEARTH_ENTITY and returns
        // null otherwise, which keeps the cast below safe.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, SteelContent.HEARTH_ENTITY.get(), (tickLevel, tickPos, tickState, be) ->
                        ((BlastFurnaceBlockEntity) be).serverTick((ServerLevel) tickLevel, tickState));
    }
}
