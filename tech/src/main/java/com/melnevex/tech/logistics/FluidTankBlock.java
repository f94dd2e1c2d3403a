/*
 * Runs a fluid tank block whose capacity per block scales with its ratio, and whose blockstate
 * carries a fill level, a liquid model index, an online flag and one joined flag per side.
 * Placement and neighbour updates keep the joined flags matched to neighbouring blocks of this
 * same block. On the server, a real placement or a removal invalidates the grid at that position.
 * Using a fluid-holding item moves fluid through the shared handler of the tank's group. An empty
 * hand opens the menu with a snapshot of the group's contents. Only the server ticks, and the
 * block entity hands that tick on to its group.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.grid.GridManager;
import com.mojang.serialization.MapCodec;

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
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;

import org.jspecify.annotations.Nullable;

/**
 * A fluid tank block. Tiers differ only in how much one block holds:
 * ratio times {@link #BUCKETS_PER_RATIO} buckets. Neighbouring tanks of
 * the same block join into one group that shares its storage.
 */
public final class FluidTankBlock extends BaseEntityBlock {

    /** Buckets one block holds per unit of ratio. */
    public static final int BUCKETS_PER_RATIO = 16;
    /** Fill level shown by the model, 0 (empty) to 4 (full). */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 4);
    /**
     * Model index of the held fluid, as worked out by FluidTankBlockEntity.liquidOf: 1 water, 2
     * lava, 3 steam, 0 empty or any other fluid.
     */
    public static final IntegerProperty LIQUID = IntegerProperty.create("liquid", 0, 3);
    /**
     * Shows whether the tank's group is online; FluidTankBlockEntity.showOnline writes it.
     */
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");
    /**
     * Reuses the vanilla per-direction booleans; a side is true only when the neighbour there is
     * this exact block instance, so different tiers never join.
     */
    public static final Map<Direction, BooleanProperty> JOINED = PipeBlock.PROPERTY_BY_DIRECTION;

    private final int ratio;
    /**
     * Capacity in millibuckets, e.g. ratio 2 gives 1000 * 16 * 2 = 32000 mB, or 32 buckets.
     */
    private final int perBlock;

    public FluidTankBlock(int ratio, BlockBehaviour.Properties properties) {
        super(properties);
        this.ratio = ratio;
        this.perBlock = 1000 * BUCKETS_PER_RATIO * ratio;
        // Every property, including all six joined flags, starts false or 0, so a fresh state has
        // no unset values.
        BlockState state = stateDefinition.any().setValue(FILL, 0).setValue(LIQUID, 0).setValue(ONLINE, false);
        for (BooleanProperty joined : JOINED.values()) {
            state = state.setValue(joined, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected @Nullable MapCodec<? extends BaseEntityBlock> codec() {
        // Ratio is not part of the block properties, so the codec rebuilds the block with this
        // instance's ratio.
        return simpleCodec(p -> new FluidTankBlock(ratio, p));
    }

    public int ratio() {
        return ratio;
    }

    public int perBlock() {
        return perBlock;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILL, LIQUID, ONLINE);
        JOINED.values().forEach(builder::add);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        // Reads all six neighbours once at placement; after that, updateShape keeps each side
        // current.
        for (Direction d : Direction.values()) {
            state = state.setValue(JOINED.get(d),
                    context.getLevel().getBlockState(context.getClickedPos().relative(d)).is(this));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighbourPos,
                                     BlockState neighbourState, RandomSource random) {
        // Only the side whose neighbour changed is recomputed; the other five flags stay as they
        // were.
        return state.setValue(JOINED.get(direction), neighbourState.is(this));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker on the client. The cast to ServerLevel in the server ticker is valid because
        // client levels are excluded here.
        return level.isClientSide() ? null : createTickerHelper(type,
                LogisticsContent.FLUID_TANK_ENTITY.get(),
                (lvl, pos, st, tank) -> tank.serverTick((ServerLevel) lvl));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // Skips the case where the old state is the same block, e.g. when the entity rewrites FILL
        // or LIQUID through setBlock, so the grid is invalidated only when a tank really appears.
        if (level instanceof ServerLevel server && !state.is(old.getBlock())) {
            GridManager.of(server).invalidate(pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
        // The grid is invalidated before the vanilla neighbour handling runs.
        GridManager.of(level).invalidate(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, moving);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a fluid-holding item interacts here; anything else falls through to the empty-hand use
        if (stack.isEmpty()
                || ItemAccess.forPlayerInteraction(player, hand).getCapability(Capabilities.Fluid.ITEM) == null) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client answers SUCCESS further down without looking at the group; the server decides
        // what really happens.
        if (level instanceof ServerLevel server) {
            // A tank that no group covers yet gives PASS.
            TankGroup group = TankGroup.fluidAt(server, pos);
            if (group == null) {
                return InteractionResult.PASS;
            }
            // An offline group refuses all transfers and tells the player why.
            if (!group.online()) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.fluid_tank.offline"));
                return InteractionResult.FAIL;
            }
            // The item works against the whole group's storage; if nothing moves,
            // tell the player what the group holds.
            if (FluidUtil.interactWithFluidHandler(player, hand, pos, group.fluids(server), null)) {
                return InteractionResult.SUCCESS_SERVER;
            }
            // Nothing moved, so the player is told the group's fluid, or that it is empty.
            FluidResource held = group.fluid(server);
            player.sendOverlayMessage(held.isEmpty()
                    ? Component.translatable("message.melnevex_tech.fluid_tank.nothing")
                    : Component.translatable("message.melnevex_tech.fluid_tank.holds", held.getHoverName()));
            return InteractionResult.FAIL;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The extra-data writer sends the group snapshot that the client-side FluidTankMenu
        // constructor reads back.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank) {
            player.openMenu(tank, buf -> FluidTankMenu.writeSnapshot(buf, server, pos));
        }
        // Both sides answer SUCCESS, even where no menu was opened.
        return InteractionResult.SUCCESS;
    }
}
