/*
 * Places a workshop block entity and opens its menu on use. All grid state and crafting logic live
 * in that entity.
 */
package com.melnevex.tech.workshop;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The Machine Workshop: a 5×3 crafting bench; right-clicking opens its menu. */
public final class MachineWorkshopBlock extends Block implements EntityBlock {

    public MachineWorkshopBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MachineWorkshopBlockEntity(pos, state);
    }

    /** The block position goes into the open buffer, which the client menu constructor reads back. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only returns success. The server opens the menu, and the screen reaches the
        // client from there.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MachineWorkshopBlockEntity workshop) {
            // The entity serves as the MenuProvider, so createMenu builds the menu around this
            // very workshop.
            player.openMenu(workshop, buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.SUCCESS;
    }
}
