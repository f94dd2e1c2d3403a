package com.melnevex.tech.vessel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The helm: the block a vessel is built around and steered from. Used in the
 * world, it gathers the blocks joined to it into a vessel (see
 * {@link VesselAssembler#assemble}); its {@link #FACING} is the vessel's
 * forward. On a vessel, using it takes the helm (the click reaches it through
 * {@link VesselServer}); sneak-using it there sets the vessel down ({@link VesselAssembler#release}).
 */
public final class HelmBlock extends HorizontalDirectionalBlock implements VesselPart {
    public HelmBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(HelmBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Forward is the way the placer looks. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel server) {
            // On a vessel (its block in the yard, reached through VesselServer.use) the helm is taken,
            // or with sneak the vessel is set down; elsewhere the blocks are gathered into a vessel.
            VesselEntity vessel = Yard.isYard(server) ? VesselEntity.byPlot(Yard.plotOf(pos)) : null;
            if (vessel != null && !player.isSecondaryUseActive()) {
                vessel.takeHelm(player, Yard.toLocal(vessel.plot(), pos));
                return InteractionResult.SUCCESS;
            }
            Component said = vessel != null ? VesselAssembler.release(vessel) : VesselAssembler.assemble(server, pos, player);
            if (said != null && !said.getString().isEmpty()) player.sendOverlayMessage(said);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public double massKg(BlockState state) {
        return 60.0;
    }
}
