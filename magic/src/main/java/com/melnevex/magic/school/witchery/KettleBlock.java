/*
 * Lets players work a kettle by hand and drives its brewing on every server tick. All state lives
 * in KettleBlockEntity; this class only routes items to fill, add, take and empty, and reports the
 * outcome. The held item decides the action in a fixed order: water bucket, then glass bottle,
 * then empty hand, then anything else as an ingredient. Messages are translation keys under
 * message.melnevex_magic.kettle.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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

/**
 * The kettle: filled with water and set over a fire, it brews what is put in
 * it. A water bucket fills it, a glass bottle draws a brew, anything else
 * goes in; sneaking with an empty hand tips it out.
 */
public final class KettleBlock extends Block implements EntityBlock {

    /**
     * Fourteen pixels wide and twelve tall, leaving a one-pixel gap on each side.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 12, 15);

    public KettleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KettleBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The ticker exists only on the server and only for the kettle's own block entity type, so
        // serverTick always receives a ServerLevel.
        return !level.isClientSide() && type == WitcheryContent.KETTLE_ENTITY.get()
                ? (BlockEntityTicker<T>) (l, p, s, be) -> ((KettleBlockEntity) be).serverTick((ServerLevel) l, p, s)
                : null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // On the client, or when there is no kettle entity, the use is reported as a success
        // without changing anything.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)
                || !(server.getBlockEntity(pos) instanceof KettleBlockEntity kettle)) {
            return InteractionResult.SUCCESS;
        }
        // Any server-side use counts as meeting witchery, before the held item is even checked.
        Progression.met(sp, School.WITCHERY);
        if (stack.is(Items.WATER_BUCKET)) {
            // fill refuses when water is already in or a brew is waiting. On success, a creative
            // player keeps the water bucket.
            if (!kettle.fill()) return InteractionResult.FAIL;
            if (!sp.isCreative()) sp.setItemInHand(hand, new ItemStack(Items.BUCKET));
            server.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1f, 1f);
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.GLASS_BOTTLE)) {
            ItemStack brew = kettle.take();
            if (brew.isEmpty()) {
                // A bottle with nothing to take reads empty when no ingredients are in, and
                // brewing otherwise, even if the kettle is cold or dry.
                sp.sendOverlayMessage(say(kettle.contents().isEmpty() ? "empty" : "brewing"));
                return InteractionResult.FAIL;
            }
            if (!sp.isCreative()) stack.shrink(1);
            // When the inventory is full, the bottle is dropped at the player instead.
            if (!sp.getInventory().add(brew)) sp.drop(brew, false);
            server.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1f, 1f);
            // Each drawn bottle adds 5.0 practice, so a three-bottle brew gives 15.0 in all.
            Progression.practise(sp, School.WITCHERY, 5.0);
            return InteractionResult.SUCCESS;
        }
        // An empty hand falls through to useWithoutItem.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (!kettle.add(stack)) {
            // add has failed here with a non-empty stack. With water in, the kettle is either full
            // or holding a brew, and both read full; without water it reads dry.
            sp.sendOverlayMessage(say(kettle.water() ? "full" : "dry"));
            return InteractionResult.FAIL;
        }
        // Only one item goes in per use, matching add's one-item copy.
        if (!sp.isCreative()) stack.shrink(1);
        server.playSound(null, pos, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 0.5f, 1.2f);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof KettleBlockEntity kettle && player instanceof ServerPlayer sp) {
            // Sneaking tips everything out, including a waiting brew, and gives no item back.
            if (sp.isShiftKeyDown()) {
                kettle.empty();
                sp.sendOverlayMessage(say("tipped"));
            } else {
                // Status order: a waiting brew wins, then no water, then whether a fire burns
                // under the kettle.
                sp.sendOverlayMessage(say(kettle.result() != null ? "ready"
                        : !kettle.water() ? "dry" : KettleBlockEntity.heated(level, pos) ? "brewing" : "cold"));
            }
        }
        return InteractionResult.SUCCESS;
    }

    private static Component say(String key) {
        return Component.translatable("message.melnevex_magic.kettle." + key);
    }
}
