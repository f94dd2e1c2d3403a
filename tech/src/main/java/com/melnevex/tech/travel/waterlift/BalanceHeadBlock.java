/*
 * A tiered, horizontally facing head block for a water-balance lift, owning a
 * BalanceHeadBlockEntity. Placing it faces it the way the player looks. Using a car item on it
 * asks the entity to hang a car, and an empty-handed use opens its menu with the tier number. A
 * neighbour change calls resurvey(), and the server ticker runs serverTick.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
import com.melnevex.tech.travel.lift.LiftCarItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The head of a water-balance lift. Car A hangs in the column below the head
 * and car B in the column one step out along {@link #FACING}. Using a balance
 * car item on the head hangs a car; using it empty-handed opens its menu. See
 * {@link BalanceHeadBlockEntity}.
 */
public final class BalanceHeadBlock extends Block implements EntityBlock, TieredBlock {
    /** The side car B's column stands on. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * The tier is fixed when the block is built. It is sent to the client menu and reported
     * through TieredBlock.
     */
    private final Tier tier;

    public BalanceHeadBlock(Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
        // Until it is placed, a block faces north by default.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        return BalanceContent.HEADS;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be in the state definition before the default state or the placement state
        // can set it.
        builder.add(FACING);
    }

    /** Car B's column goes the way the player faces while placing. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the horizontal direction is used, so looking up or down never turns the head
        // vertical.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // A non-car item falls through to the empty-hand use, which opens the menu.
        if (!(stack.getItem() instanceof LiftCarItem car)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // On the client, or without the right block entity, the use reports success without doing
        // anything.
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof BalanceHeadBlockEntity head)) {
            return InteractionResult.SUCCESS;
        }
        // A null answer means a car was hung; anything else is the reason it was refused.
        Component refused = head.hang(server, car.kind());
        // A refused car leaves the item unused and the use fails.
        if (refused != null) {
            player.sendOverlayMessage(refused);
            return InteractionResult.FAIL;
        }
        // Hanging a car uses up the item, except in creative.
        stack.consume(1, player);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The menu opens only on the server, and only for a real BalanceHeadBlockEntity.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BalanceHeadBlockEntity head) {
            // The client menu reads the head's tier number first.
            player.openMenu(head, buf -> buf.writeVarInt(tier.number()));
        }
        return InteractionResult.SUCCESS;
    }

    /** A change beside the head (a pipe, a pump) is surveyed on its next tick. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        if (level.getBlockEntity(pos) instanceof BalanceHeadBlockEntity head) {
            // resurvey() is called on any neighbour change, whatever block changed.
            head.resurvey();
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every balance head gets a fresh block entity at its position.
        return new BalanceHeadBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // No ticker is given on the client or for any other block entity type.
        if (level.isClientSide() || type != BalanceContent.HEAD_ENTITY.get()) return null;
        // The unchecked casts are sound only after the type check above. The tick needs a
        // ServerLevel and does not pass on the block state.
        return (BlockEntityTicker<T>) (BlockEntityTicker<BalanceHeadBlockEntity>) (l, p, s, head) -> {
            if (l instanceof ServerLevel server) head.serverTick(server);
        };
    }
}
