/*
 * Defines the wire block, with gauge 1–4, an insulated flag, a dye colour and one connection flag
 * per side. CopperWireGeometry recomputes its connection flags when it is first placed, when a
 * neighbour changes and on a scheduled tick, and they are written back only when they differ. Its
 * shape is looked up from the same flags and gauge. Living entities inside a bare wire whose gauge
 * is not touch-safe are passed to the runtime to be shocked, removal clears the runtime wire, and
 * a player breaking an insulated wire also gets rubber.
 */
package com.melnevex.tech.electricity;

import com.melnevex.core.nature.CoreNature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class CopperWireBlock extends Block {
    public static final IntegerProperty GAUGE = IntegerProperty.create("gauge", 1, 4);
    public static final BooleanProperty INSULATED = BooleanProperty.create("insulated");
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.create(
            "color",
            DyeColor.class
    );

    /** Black-hub rule: BLACK patches to any colour; otherwise both colours must match. */
    public static boolean colorsConnect(DyeColor a, DyeColor b) {
        return a == DyeColor.BLACK || b == DyeColor.BLACK || a == b;
    }

    /** Whether {@code state} is a wire that joins the segment on {@code side}. */
    @SuppressWarnings("deprecation")
    public static boolean joins(BlockState state, Direction side) {
        return state.getBlock() instanceof CopperWireBlock
                && state.getValue(CopperWireGeometry.property(side));
    }

    public CopperWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default is a bare black gauge-1 wire with no connections; black connects to every
        // colour.
        BlockState state = stateDefinition.any()
                .setValue(GAUGE, 1)
                .setValue(INSULATED, false)
                .setValue(COLOR, DyeColor.BLACK);
        for (var property : CopperWireGeometry.CONNECTIONS.values()) {
            state = state.setValue(property, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GAUGE, INSULATED, COLOR);
        // The six side flags are the same property objects CopperWireGeometry holds, which joins
        // and the shape lookup read back.
        CopperWireGeometry.CONNECTIONS.values().forEach(builder::add);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        return CopperWireGeometry.shape(state);
    }

    @Override
    protected void onPlace(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState oldState,
            boolean movedByPiston
    ) {
        // Refreshes only when a different block is replaced, not when this wire's own state
        // changes, since refreshConnections itself sets a new state here.
        if (!state.is(oldState.getBlock())) {
            refreshConnections(level, pos, state);
        }
        super.onPlace(state, level, pos, oldState, movedByPiston);
    }

    @Override
    protected void neighborChanged(
            BlockState state,
            Level level,
            BlockPos pos,
            Block neighborBlock,
            @Nullable Orientation orientation,
            boolean movedByPiston
    ) {
        // Any neighbour change can add or remove a connection, so all six flags are recomputed
        // each time.
        refreshConnections(level, pos, state);
        super.neighborChanged(state, level, pos, neighborBlock, orientation, movedByPiston);
    }

    private static void refreshConnections(Level level, BlockPos pos, BlockState state) {
        BlockState updated = CopperWireGeometry.refreshed(level, pos, state);
        // Block states are shared instances, so identity shows whether any flag changed; writing
        // only then keeps neighbouring wires from setting off each other's updates without end.
        if (updated != state) {
            level.setBlock(pos, updated, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        refreshConnections(level, pos, state);
    }

    @Override
    protected void entityInside(
            BlockState state,
            Level level,
            BlockPos pos,
            Entity entity,
            InsideBlockEffectApplier effects,
            boolean precise
    ) {
        // A shock needs the server side, a living entity, a bare wire and a gauge whose WireGauge
        // entry is not touch-safe; the runtime then checks whether the wire is live.
        if (level instanceof ServerLevel server
                && entity instanceof LivingEntity living
                && !state.getValue(INSULATED)
                && !WireGauge.fromTier(state.getValue(GAUGE)).touchSafe) {
            ElectricityRuntime.shockIfLive(server, pos, living);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean movedByPiston
    ) {
        // Clears the runtime record for this position before the superclass updates neighbours.
        ElectricityRuntime.clearWire(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    public void playerDestroy(
            ServerLevel level,
            ServerPlayer player,
            BlockPos pos,
            BlockState state,
            @Nullable BlockEntity blockEntity,
            ItemStack tool
    ) {
        // Normal drops come first; an insulated wire also drops one rubber.
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
        if (state.getValue(INSULATED)) {
            popResource(level, pos, new ItemStack(CoreNature.RUBBER.get()));
        }
    }
}
