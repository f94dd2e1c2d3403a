/*
 * The counterweight block, which owns a CounterweightBlockEntity. On the server, using it with an
 * empty hand opens that entity's menu. The menu data is tagged with the COUNTERWEIGHT kind so the
 * shared LiftStoreMenu knows which store it shows.
 */
package com.melnevex.tech.travel.lift;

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

/**
 * The counterweight box beside a lift head: whatever is loaded into it
 * balances the car. Using it opens its store. See
 * {@link CounterweightBlockEntity}.
 */
public final class CounterweightBlock extends Block implements EntityBlock {
    public CounterweightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The menu is opened only on the server, and only if the block entity is really a
        // CounterweightBlockEntity.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CounterweightBlockEntity box) {
            // The kind enum is the only extra data the client menu reads.
            player.openMenu(box, buf -> buf.writeEnum(LiftStoreMenu.Kind.COUNTERWEIGHT));
        }
        // The use reports success on both sides, even when no menu opened.
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every counterweight block gets a fresh block entity at its position.
        return new CounterweightBlockEntity(pos, state);
    }
}
