/*
 * A small block that takes the token from any item carrying one and hands it to its block entity,
 * which ticks on the server. The block itself only routes the token and tells the player.
 */
package com.melnevex.magic.school.witchery;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A witch bottle: given a token, it keeps curses off the token's owner while they stay near it. */
public final class WitchBottleBlock extends Block implements EntityBlock {

    /**
     * Six pixels square and ten tall, centred on the block.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 10, 11);

    public WitchBottleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WitchBottleBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // A server-only ticker for the bottle's own entity type, so serverTick always receives a
        // ServerLevel.
        return !level.isClientSide() && type == WitcheryContent.WITCH_BOTTLE_ENTITY.get()
                ? (BlockEntityTicker<T>) (l, p, s, be) -> ((WitchBottleBlockEntity) be).serverTick((ServerLevel) l, p, s)
                : null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        Token token = stack.get(WitcheryContent.TOKEN.get());
        // Any item carrying a token component is accepted. Without one, the use falls through to
        // the empty-hand handling.
        if (token == null) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof WitchBottleBlockEntity bottle) {
            // The token is handed over on every use, and one item is consumed except in creative.
            bottle.keep(token);
            if (!sp.isCreative()) stack.shrink(1);
            sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.witch_bottle.keeps", token.name()));
        }
        // Success is returned on both sides, even when no bottle entity was found.
        return InteractionResult.SUCCESS;
    }
}
