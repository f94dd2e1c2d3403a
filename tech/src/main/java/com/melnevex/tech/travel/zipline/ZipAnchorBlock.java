/*
 * A tiered zip line anchor block whose clicks are routed to ZipLines by what the player holds: a
 * rope coil goes to useRope, a trolley to ride, and an empty hand to describe, or to cut when
 * sneaking. The work happens only on the server and only when the anchor's block entity is
 * present. The block creates that entity itself and reports the anchors as its tier family.
 */
package com.melnevex.tech.travel.zipline;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
import com.melnevex.tech.travel.rope.RopeCoilItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A zip line anchor post. Use a rope coil on one anchor and then another to
 * string a line between them; use a trolley on the upper anchor to ride it
 * down; use it empty-handed to read the line, sneaking to cut it (the rope
 * comes back). See {@link ZipLines}.
 */
public final class ZipAnchorBlock extends Block implements EntityBlock, TieredBlock {
    /**
     * A post six pixels square, centred in the block and a full block tall.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 16, 11);

    private final Tier tier;

    public ZipAnchorBlock(Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        // Every anchor tier reports the same ZipContent.ANCHORS family.
        return ZipContent.ANCHORS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        boolean rope = stack.getItem() instanceof RopeCoilItem;
        boolean trolley = stack.getItem() instanceof ZipTrolleyItem;
        // Any other item returns TRY_WITH_EMPTY_HAND, so the click falls through to useWithoutItem
        // and reads or cuts the line instead.
        if (!rope && !trolley) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // On the client, or with no anchor entity at pos, a rope or trolley click still reports
        // success but does nothing.
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof ZipAnchorBlockEntity anchor)) {
            return InteractionResult.SUCCESS;
        }
        return rope ? ZipLines.useRope(server, pos, anchor, player) : ZipLines.ride(server, pos, anchor, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof ZipAnchorBlockEntity anchor) {
            // Sneaking is read through isSecondaryUseActive, so a sneaking empty hand cuts the
            // line rather than describing it.
            if (player.isSecondaryUseActive()) ZipLines.cut(server, anchor, player);
            else ZipLines.describe(server, anchor, player);
        }
        // Success is returned on both sides, even when no anchor entity was found.
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ZipAnchorBlockEntity(pos, state);
    }
}
