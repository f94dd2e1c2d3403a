/*
 * Defines the adsorber mat: a block two pixels thick whose state holds a waterlogged flag and a
 * LOAD stage. On placement the flag is set from the fluid at the clicked spot, and while the flag
 * is set the block reports water. On the server a ticker hands each tick to
 * AdsorberMatBlockEntity.serverTick. Using the mat by hand asks the block entity for a strip and
 * shows the returned message in the player's overlay.
 */
package com.melnevex.tech.machine.leach;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * An adsorber mat: laid in the sea (waterlogged) it slowly gathers uranium,
 * shown in {@link #LOAD} (one stage per day). Using any mat strips the whole
 * field of touching mats into yellowcake. See {@link AdsorberMatBlockEntity}.
 */
public final class AdsorberMatBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /** Days of load shown, 0..{@link AdsorberField#STAGES}. */
    public static final IntegerProperty LOAD = IntegerProperty.create("load", 0, AdsorberField.STAGES);

    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    public AdsorberMatBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New mats start dry at load 0; the placement rule below decides whether they are
        // waterlogged.
        registerDefaultState(stateDefinition.any().setValue(WATERLOGGED, false).setValue(LOAD, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATERLOGGED, LOAD);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        FluidState fluid = ctx.getLevel().getFluidState(ctx.getClickedPos());
        // Only a water source counts; flowing water or any other fluid leaves the mat dry.
        return defaultBlockState().setValue(WATERLOGGED, fluid.is(FluidTags.WATER) && fluid.isSource());
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged mat reports a still water source, so its cell keeps behaving as a source.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The strip runs only on the server. The client returns SUCCESS without touching the block
        // entity.
        if (level instanceof ServerLevel server) {
            AdsorberMatBlockEntity.Strip strip = AdsorberMatBlockEntity.strip(server, pos, player);
            player.sendOverlayMessage(strip.message());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AdsorberMatBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // Clients get no ticker, and neither does any block entity type other than the mat's.
        if (level.isClientSide() || type != LeachContent.MAT_ENTITY.get()) return null;
        // The lambda is typed for the mat entity and then cast to the requested type; the type
        // check above makes that cast hold.
        return (BlockEntityTicker<T>) (BlockEntityTicker<AdsorberMatBlockEntity>) (l, p, s, mat) -> {
            if (l instanceof ServerLevel server) mat.serverTick(server, p, s);
        };
    }
}
