package com.melnevex.tech.reality;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The gateway node. Placing it stamps a frame around an opening in front of it, or
 * refuses the placement whole if any of those cells is taken; removing it takes the
 * frame with it. It shows as lit while its doorway is open.
 */
public final class GatewayBlock extends AbstractFurnaceBlock {

    public GatewayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends AbstractFurnaceBlock> codec() {
        // The gateway is built in code and has no codec.
        throw new UnsupportedOperationException("melnevex_tech:gateway is built in code, not codec");
    }

    /**
     * Checks every frame and opening cell before answering; if one is not free the
     * placement is refused with {@code null} and the player is told which cell blocks it.
     */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // A null from the parent is passed on so its own refusal still holds.
        var state = super.getStateForPlacement(context);
        if (state == null) {
            return null;
        }
        var level = context.getLevel();
        var gate = context.getClickedPos();
        var facing = state.getValue(FACING);
        // The frame is checked before the opening, so the first blocked frame cell is the one
        // reported.
        for (var pos : GatewayGeometry.frame(gate, facing)) {
            if (!free(level, pos)) {
                return refuse(context, pos);
            }
        }
        for (var pos : GatewayGeometry.opening(gate, facing)) {
            if (!free(level, pos)) {
                return refuse(context, pos);
            }
        }
        return state;
    }

    private static boolean free(Level level, BlockPos pos) {
        // A cell outside build height counts as taken, so the whole cluster must fit in the world.
        return level.isInsideBuildHeight(pos) && level.getBlockState(pos).canBeReplaced();
    }

    private static @Nullable BlockState refuse(BlockPlaceContext context, BlockPos blockingAt) {
        // Only a server player is told, so the message is sent once and not on the client too.
        if (context.getPlayer() instanceof ServerPlayer player) {
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_tech.gateway.no_room", blockingAt.toShortString()));
        }
        return null;
    }

    /**
     * Stamp the cluster: frame blocks around the opening, air inside it. These are
     * the cells {@link #getStateForPlacement} found free.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Blocks are set on the server only; the client gets them through UPDATE_CLIENTS.
        if (level.isClientSide()) {
            return;
        }
        var facing = state.getValue(FACING);
        var frame = GatewayFrameBlock.facing(facing);
        for (var ring : GatewayGeometry.frame(pos, facing)) {
            level.setBlock(ring, frame, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
        for (var aperture : GatewayGeometry.opening(pos, facing)) {
            // The opening is cleared to air, which may remove replaceable things like grass that
            // the placement check let through.
            level.setBlock(aperture, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    /**
     * Removing the node takes the cluster with it: frame blocks on the node's own
     * axis are cleared, anything else is left where it is.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
                                               boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        var facing = state.getValue(FACING);
        for (var ring : GatewayGeometry.frame(pos, facing)) {
            var there = level.getBlockState(ring);
            // Only frame blocks on the node's axis are cleared, so a neighbouring gateway's frame
            // facing the other way is kept.
            if (there.getBlock() instanceof GatewayFrameBlock && there.getValue(GatewayFrameBlock.AXIS) == facing.getAxis()) {
                level.setBlock(ring, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            }
        }
    }

    /** Opens the gateway's menu, sending its position and target name to the client. */
    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof GatewayBlockEntity gate) {
            player.openMenu(gate, (RegistryFriendlyByteBuf buf) -> {
                buf.writeBlockPos(pos);
                // The client menu reads these in the same order: position, then target name.
                buf.writeUtf(gate.targetName());
            });
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GatewayBlockEntity(pos, state);
    }

    /** The gateway ticks on the server only. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        if (level.isClientSide()) {
            // No client ticker is made; the lit state reaches the client through block updates.
            return null;
        }
        return createTickerHelper(type, RealityContent.GATEWAY_ENTITY.get(),
                (lvl, pos, st, gate) -> gate.serverTick((ServerLevel) lvl, st));
    }
}
