/*
 * Defines a tiered item storage tank block whose state holds a 0–4 fill level, an online flag and
 * one joined flag per direction, each flag true when the neighbour that way is this same block.
 * Placement and shape updates keep the joined flags in step, and placing or removing the block
 * invalidates the grid at its position. Ticking on the server is handed to
 * ItemTankBlockEntity.serverTick. Right-clicking with an item inserts the held stack into the
 * shared storage of the TankGroup at that position in one committed transaction, while an empty
 * hand opens the tank menu.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.grid.GridManager;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

/**
 * The item storage tank. One registered block per tier — its {@link #ratio}
 * picks the items per block. Neighbouring tanks join through the
 * {@link #JOINED} booleans and together form a {@link TankGroup}.
 */
public final class ItemTankBlock extends BaseEntityBlock {

    /** Fill level, 0–4. */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 4);
    /**
     * Starts false and is switched by the block entity's showOnline as the group reports its
     * state.
     */
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");
    /**
     * Reuses PipeBlock's direction-to-property map, giving one boolean for each of the six
     * directions.
     */
    public static final Map<Direction, BooleanProperty> JOINED = PipeBlock.PROPERTY_BY_DIRECTION;

    private final int ratio;    // per-block capacity is 16 × ratio
    private final int perBlock; // items

    public ItemTankBlock(int ratio, BlockBehaviour.Properties properties) {
        super(properties);
        this.ratio = ratio;
        // For example, ratio 4 gives 64 items per block.
        this.perBlock = 16 * ratio;
        // The default state is empty, offline and joined on no side.
        BlockState state = stateDefinition.any()
                .setValue(FILL, 0).setValue(ONLINE, false);
        for (BooleanProperty joined : JOINED.values()) {
            state = state.setValue(joined, false);
        }
        registerDefaultState(state);
    }

    public int ratio() {
        return ratio;
    }

    public int perBlock() {
        return perBlock;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property set in the constructor must be registered here, or setting it on the
        // state fails.
        builder.add(FILL, ONLINE);
        JOINED.values().forEach(builder::add);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction d : Direction.values()) {
            // is(this) matches only this exact block instance, so tanks of another tier (a
            // separately registered block) never join this one.
            state = state.setValue(JOINED.get(d),
                    context.getLevel().getBlockState(context.getClickedPos().relative(d)).is(this));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighbourPos,
                                     BlockState neighbourState, RandomSource random) {
        // Runs once per changed neighbour and only rewrites the flag facing that neighbour.
        return state.setValue(JOINED.get(direction), neighbourState.is(this));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ItemTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Clients get no ticker, and createTickerHelper yields a ticker only when the requested
        // type is the tank entity type.
        return level.isClientSide() ? null : createTickerHelper(type, LogisticsContent.TANK_ENTITY.get(),
                (l, p, s, e) -> e.serverTick((ServerLevel) l));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        // Changes of state within this block, such as the FILL and ONLINE updates made by the
        // block entity, skip invalidation. Only a new block at this position triggers it.
        if (level instanceof ServerLevel server && !state.is(oldState.getBlock())) {
            GridManager.of(server).invalidate(pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
                                               boolean moved) {
        // Removal invalidates the grid entry at this position, just as placement does.
        GridManager.of(level).invalidate(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty()) {
            return InteractionResult.TRY_WITH_EMPTY_HAND; // falls through to useWithoutItem
        }
        if (level instanceof ServerLevel server) {
            // No group at this position leaves the click unhandled.
            TankGroup group = TankGroup.of(server, pos);
            if (group == null) {
                return InteractionResult.PASS;
            }
            if (!group.online()) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.tank.offline"));
                return InteractionResult.FAIL;
            }
            int moved;
            // insert returns how many items the group accepted. For example, a stack of 64 offered
            // to a group with 40 free slots gives moved = 40, and the player keeps 24.
            try (Transaction tx = Transaction.openRoot()) {
                moved = group.items(server).insert(ItemResource.of(stack), stack.getCount(), tx);
                tx.commit();
            }
            if (moved == 0) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.tank.full"));
                return InteractionResult.FAIL;
            }
            // Creative players keep their full stack even though the items were inserted.
            if (!player.isCreative()) {
                stack.shrink(moved);
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        // The client only reports success, and the server performs the actual insert.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof ItemTankBlockEntity tank) {
            // The menu's opening data is a snapshot that ItemTankMenu.writeSnapshot writes from
            // the server level at this position.
            player.openMenu(tank, buf -> ItemTankMenu.writeSnapshot(buf, server, pos));
        }
        return InteractionResult.SUCCESS;
    }
}
