/*
 * A block whose use opens the Rune Desk menu. Using it without an item on the server asks the
 * block state for its menu provider. This block supplies that provider: it builds a RuneDeskMenu
 * tied to the desk's level and position, titled with a translated name.
 */
package com.melnevex.magic.desk;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The Rune Desk: using it opens the {@link RuneDeskMenu}, where spells are written. */
public final class RuneDeskBlock extends Block {

    private static final Component TITLE = Component.translatable("container.melnevex_magic.rune_desk");

    public RuneDeskBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server opens the menu. The client side does nothing here but still returns
        // SUCCESS, so the use counts on both sides.
        if (!level.isClientSide() && player instanceof ServerPlayer server) {
            server.openMenu(state.getMenuProvider(level, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // ContainerLevelAccess carries the level and position into the menu. The menu id and
        // inventory come from the player it is opened for.
        return new SimpleMenuProvider((id, inventory, player) ->
                new RuneDeskMenu(id, inventory, ContainerLevelAccess.create(level, pos)), TITLE);
    }
}
