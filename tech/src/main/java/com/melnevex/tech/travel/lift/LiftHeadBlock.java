/*
 * The lift head block, which owns a LiftHeadBlockEntity. Using a lift car item on it asks the
 * entity to hang a car. If the entity refuses, the reason is shown and the item is kept; otherwise
 * one item is used. An empty-handed use opens the lift menu. beside() finds a loaded head next to
 * any position, and the server ticker runs the head's serverTick each tick.
 */
package com.melnevex.tech.travel.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The top of a lift shaft, which the car hangs from: a wooden pulley wound
 * by hand with a crank ({@link #hands()}), or a steel headframe driven by a
 * winch beside it. Using it opens the lift's menu. See
 * {@link LiftHeadBlockEntity}.
 */
public final class LiftHeadBlock extends Block implements EntityBlock {
    /**
     * This flag tells a hand-wound pulley apart from a winch-driven headframe. It is fixed when
     * the block is built.
     */
    private final boolean hands;

    public LiftHeadBlock(boolean hands, BlockBehaviour.Properties properties) {
        super(properties);
        this.hands = hands;
    }

    /** True for the hand-wound pulley, false for the winch-driven headframe. */
    public boolean hands() {
        return hands;
    }

    /** The lift head next to {@code pos} (any of the six sides), or null. */
    public static @Nullable LiftHeadBlockEntity beside(Level level, BlockPos pos) {
        // The neighbours are checked in Direction.values() order, and the first head found is
        // returned.
        for (Direction d : Direction.values()) {
            BlockPos at = pos.relative(d);
            // Unloaded neighbours are skipped without reading their block entity.
            if (level.isLoaded(at) && level.getBlockEntity(at) instanceof LiftHeadBlockEntity head) return head;
        }
        return null;
    }

    /** Using a lift car item on the head hangs a car of its kind; the item is used up unless in creative. */
    @Override
    protected InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, net.minecraft.world.InteractionHand hand,
                                          BlockHitResult hit) {
        // Any other item falls through to the empty-hand use, which opens the menu.
        if (!(stack.getItem() instanceof LiftCarItem car)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // On the client, or if the block entity is missing, the use reports success without
        // hanging a car.
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof LiftHeadBlockEntity head)) {
            return InteractionResult.SUCCESS;
        }
        // hang() returns null when it accepts the car; any other value is the reason it refused.
        net.minecraft.network.chat.Component refused = head.hang(server, car.kind());
        if (refused != null) {
            player.sendOverlayMessage(refused);
            return InteractionResult.FAIL;
        }
        // The item is consumed only after the head has accepted the car, so a refused hang costs
        // nothing.
        stack.consume(1, player);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof LiftHeadBlockEntity head) {
            // LiftMenu.write puts the head's data into the menu buffer for the client menu.
            player.openMenu(head, buf -> LiftMenu.write(buf, head));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LiftHeadBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // No ticker is given on the client or for any other block entity type.
        if (level.isClientSide() || type != LiftContent.HEAD_ENTITY.get()) return null;
        // The casts pass the typed lambda off as the generic ticker. They are sound only because
        // the type check above has matched the head entity type.
        return (BlockEntityTicker<T>) (BlockEntityTicker<LiftHeadBlockEntity>) (l, p, s, head) -> {
            // The tick runs only in a ServerLevel and passes the current block state along.
            if (l instanceof ServerLevel server) head.serverTick(server, s);
        };
    }
}
