/*
 * Keeps each tank block's connection state in step with its neighbours and routes player actions
 * and ticks to the tank group at that position. Placement and neighbour updates set one JOINED
 * flag per direction, true only where the neighbour is this exact block, so tanks of different
 * ratio never join. Placing a new block or removing one invalidates the grid at that spot. Using
 * an item inserts it into the group's shared inventory in one committed transaction. An empty hand
 * opens the menu, whose opening data carries a snapshot of the group.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.grid.GridManager;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Tank block with a <b>type</b>: each size is a separate block defined by its
 * {@link #ratio()}; the per-block capacity is 16 × ratio.
 *
 * State: {@link #FILL} is a 0–4 fill bucket, {@link #ONLINE} tells whether the
 * tank's group is online, and {@link #JOINED} records which neighbours are the
 * same tank block.
 */
public final class ItemTankBlock extends BaseEntityBlock {

    /** Fill bucket 0–4. */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 4);
    /** True while this tank's group is online. */
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");
    /** Neighbour in this direction is the same tank block. */
    public static final Map<Direction, BooleanProperty> JOINED = PipeBlock.PROPERTY_BY_DIRECTION;

    /**
     * Size multiplier that sets this block's share of capacity; the codec passes it to any block
     * it builds.
     */
    private final int ratio;
    /**
     * Cached 16 × ratio, e.g. ratio 4 gives 64; the block entity reads it to size its storage.
     */
    private final int perBlock;

    public ItemTankBlock(int ratio, BlockBehaviour.Properties properties) {
        super(properties);
        this.ratio = ratio;
        this.perBlock = 16 * ratio;
        // Every property gets a value, so a fresh tank starts empty, offline and joined on no
        // side.
        BlockState state = stateDefinition.any().setValue(FILL, 0).setValue(ONLINE, false);
        for (BooleanProperty joined : JOINED.values()) {
            state = state.setValue(joined, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected @Nullable MapCodec<? extends BaseEntityBlock> codec() {
        // The ratio is not part of the encoded data, so the codec closes over this block's ratio
        // to rebuild a block of the same size.
        return simpleCodec(p -> new ItemTankBlock(ratio, p));
    }

    public int ratio() {
        return ratio;
    }

    public int perBlock() {
        return perBlock;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILL, ONLINE);
        JOINED.values().forEach(builder::add);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction d : Direction.values()) {
            // is(this) matches only this block instance, so a tank of another ratio right beside
            // it stays unjoined.
            state = state.setValue(JOINED.get(d),
                    context.getLevel().getBlockState(context.getClickedPos().relative(d)).is(this));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighbourPos,
                                     BlockState neighbourState, RandomSource random) {
        // Only the flag facing the changed neighbour is rewritten; the other five keep their
        // values.
        return state.setValue(JOINED.get(direction), neighbourState.is(this));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ItemTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker, so the cast to ServerLevel holds; the helper yields a ticker
        // only when the type is TANK_ENTITY.
        return level.isClientSide() ? null
                : createTickerHelper(type, LogisticsContent.TANK_ENTITY.get(),
                (blockLevel, blockPos, blockState, entity) -> entity.serverTick((ServerLevel) blockLevel));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState,
                           boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // FILL and ONLINE changes also pass through here as setBlock calls; the block check skips
        // them, so only a real placement invalidates the grid.
        if (level instanceof ServerLevel server && !state.is(oldState.getBlock())) {
            GridManager.of(server).invalidate(pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
                                               boolean movedByPiston) {
        // The grid is invalidated before the parent removal logic runs.
        GridManager.of(level).invalidate(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty()) {
            // Sends the interaction on to useWithoutItem, which opens the menu.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (level instanceof ServerLevel server) {
            TankGroup group = TankGroup.of(server, pos);
            if (group == null) {
                // With no group at this position, the item is not inserted and the game may try
                // other uses.
                return InteractionResult.PASS;
            }
            if (!group.online()) {
                player.sendOverlayMessage(
                        Component.translatable("message.melnevex_tech.tank.offline"));
                return InteractionResult.FAIL;
            }
            int moved;
            // The insert is committed at once, and moved is the count the group accepted.
            try (Transaction tx = Transaction.openRoot()) {
                moved = group.items(server).insert(ItemResource.of(stack), stack.getCount(), tx);
                tx.commit();
            }
            // Nothing accepted counts as full; the player's stack is left untouched.
            if (moved == 0) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.tank.full"));
                return InteractionResult.FAIL;
            }
            // Creative players keep their stack; otherwise a stack of 64 with room for 40 moves 40
            // and shrinks to 24.
            if (!player.isCreative()) {
                stack.shrink(moved);
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        // The client reports success without predicting the insert; the server's result decides
        // the outcome.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof ItemTankBlockEntity tank) {
            // The snapshot is written into the buffer that goes out with the open request, so the
            // client menu starts with the group's data.
            player.openMenu(tank,
                    (Consumer<RegistryFriendlyByteBuf>) buffer -> ItemTankMenu.writeSnapshot(buffer, server, pos));
        }
        return InteractionResult.SUCCESS;
    }
}
