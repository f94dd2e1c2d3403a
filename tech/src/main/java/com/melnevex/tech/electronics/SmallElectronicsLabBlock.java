/*
 * Works as a furnace-shaped lab block: it inherits the furnace's facing and LIT handling and
 * supplies its own block entity, menu opening and ticker. Opening the block writes the position
 * and the player's blueprint mask into the menu buffer for the client. Ticking runs only on the
 * server.
 */
package com.melnevex.tech.electronics;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class SmallElectronicsLabBlock extends AbstractFurnaceBlock {
    public SmallElectronicsLabBlock(BlockBehaviour.Properties properties) { super(properties); }

    /**
     * Rebuilds the block from its properties alone, since it adds no fields of its own.
     */
    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        return simpleCodec(SmallElectronicsLabBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SmallElectronicsLabBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // Nothing opens unless the block entity here really is a lab.
        if (!(level.getBlockEntity(pos) instanceof SmallElectronicsLabBlockEntity lab)) return;
        // The order of the writes, position first and then the varint mask, must match the order
        // in which the menu's readMask reads them back.
        player.openMenu(lab, buffer -> { buffer.writeBlockPos(pos);
            buffer.writeVarInt(BlueprintKnowledge.mask(player)); });
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker. On the server, the helper returns a ticker only when the
        // requested type is the lab's own block-entity type.
        return level.isClientSide() ? null : createTickerHelper(type,
                ElectronicsContent.LAB_ENTITY.get(),
                (tickLevel, pos, tickState, lab) -> SmallElectronicsLabBlockEntity.tick(
                        tickLevel, pos, tickState, (SmallElectronicsLabBlockEntity) lab));
    }
}
