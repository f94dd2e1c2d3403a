/*
 * The block side of a fuel channel column. It mirrors each node's slot into a SLUG block state and
 * gives the server a ticker that drives the block entity's falling and state sync. It also handles
 * player use: a uranium slug in hand is loaded into the column through the entity's load, using up
 * one item unless the player is creative. With an empty hand it shows a column summary, or, when
 * sneaking, takes back a slug that is not spent. Changes happen only on the server.
 */
package com.melnevex.tech.nuclear;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The fuel channel: a vertical tube, one slug per node; slugs fall down the column on the block
 * entity's server tick.
 */
public class FuelChannelBlock extends BaseEntityBlock {

    public static final EnumProperty<Slug> SLUG = EnumProperty.create("slug", Slug.class);

    public FuelChannelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Nodes start empty; serverTick rewrites the state whenever it no longer matches the slot,
        // for example after a load.
        registerDefaultState(stateDefinition.any().setValue(SLUG, Slug.EMPTY));
    }

    @Override
    protected @Nullable MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(FuelChannelBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SLUG);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FuelChannelBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client, so falling and state sync run server-side only;
        // createTickerHelper yields null unless the type is CHANNEL_ENTITY.
        return level.isClientSide()
                ? null
                : createTickerHelper(
                        type,
                        NuclearContent.CHANNEL_ENTITY.get(),
                        (l, p, s, be) -> be.serverTick((ServerLevel) l));
    }

    /** Load a slug from the hand into the column. */
    @Override
    protected InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {

        // Any other item falls through to useWithoutItem by way of TRY_WITH_EMPTY_HAND.
        if (!(stack.getItem() instanceof UraniumSlugItem)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }

        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof FuelChannelBlockEntity channel) {

            // load receives a one-item copy, so a failed load leaves the held stack whole. Full
            // means no empty node was found within MAX_COLUMN nodes downwards or above.
            if (!channel.load(serverLevel, stack.copyWithCount(1))) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.channel.full"));
                return InteractionResult.FAIL;
            }

            // The stack shrinks only after a successful load, so the item is never lost when the
            // column is full.
            if (!player.isCreative()) {
                stack.shrink(1);
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        // This covers the client, or a position with no channel entity: it reports success and
        // changes nothing.
        return InteractionResult.SUCCESS;
    }

    /**
     * Shows the column; sneaking takes this node's slug into the inventory unless it is spent.
     */
    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level instanceof ServerLevel serverLevel)
                || !(level.getBlockEntity(pos) instanceof FuelChannelBlockEntity channel)) {
            return InteractionResult.SUCCESS;
        }

        if (!player.isShiftKeyDown()) {
            player.sendOverlayMessage(channel.describe(serverLevel));
            return InteractionResult.SUCCESS_SERVER;
        }

        final var slug = channel.slug();
        // There is nothing to take from an empty node.
        if (slug.isEmpty()) return InteractionResult.PASS;

        // Spent slugs cannot be taken out by hand.
        if (slug.getItem() instanceof SpentSlugItem) {
            player.sendOverlayMessage(
                    Component.translatable("message.melnevex_tech.channel.spent_by_hand"));
            return InteractionResult.FAIL;
        }

        // The slot is emptied before the stack is handed over; placeItemBackInInventory drops
        // whatever does not fit in the inventory.
        channel.setSlug(ItemStack.EMPTY);
        player.getInventory().placeItemBackInInventory(slug, Prediction.SERVER_ONLY);
        return InteractionResult.SUCCESS_SERVER;
    }

    /** What occupies a node, mirrored into the block state. */
    public enum Slug implements StringRepresentable {
        EMPTY,
        FRESH,
        SPENT;

        @Override
        public String getSerializedName() {
            // The lower-case names are the block state values, e.g. "spent".
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Any non-empty stack that is not a spent slug counts as FRESH, whatever its burn-up.
         */
        public static Slug of(ItemStack stack) {
            if (stack.isEmpty()) return EMPTY;
            return stack.getItem() instanceof SpentSlugItem ? SPENT : FRESH;
        }
    }
}
