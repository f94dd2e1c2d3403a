/*
 * Routes player interactions on a siphon end to SiphonLinks and drives its block entity's server
 * tick. The block state holds only FACING, which can be any of six directions and defaults to
 * down. A hose item goes through useItemOn to useHose. Any other item falls back to empty-hand
 * use, where sneaking cuts the hose and a plain use primes or reads the siphon. A ticker exists
 * only on the server and only for the siphon end entity type, and it calls serverTick on each
 * tick.
 */
package com.melnevex.tech.water;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * One end of a siphon. Its mouth faces {@link #FACING} (any way, down into a
 * pond included). Using a siphon hose on an end starts or finishes a hose
 * between two ends; using an end with an empty hand primes the siphon or
 * reads it, and sneaking cuts the hose. See {@link SiphonLinks}.
 */
public final class SiphonEndBlock extends Block implements EntityBlock {
    /**
     * All six directions, unlike the horizontal-only pump and gauge, so a mouth can point up or
     * down into a pond.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public SiphonEndBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** The mouth faces into the block it was placed against. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Clicking the top of a block gives clicked face UP, so the mouth faces DOWN into that
        // block.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace().getOpposite());
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND lets the game fall back to useWithoutItem, so priming, reading and
        // cutting still work while holding another item.
        if (!stack.is(WaterControlContent.SIPHON_HOSE.get())) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof SiphonEndBlockEntity end) {
            // The result comes from useHose, unlike the empty-hand path, which always returns
            // success.
            return SiphonLinks.useHose(server, pos, end, player);
        }
        // Reached on the client, or when no siphon end entity is present. It returns success so
        // the arm swings.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof SiphonEndBlockEntity end) {
            // The sneak key, as secondary use, selects cutting. A plain use primes or reads.
            if (player.isSecondaryUseActive()) SiphonLinks.cut(server, end, player);
            else SiphonLinks.primeOrRead(server, end, player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Keeps the mouth pointing the same way relative to the block when a structure is rotated.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Keeps the mouth consistent when a structure is mirrored.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SiphonEndBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // A null ticker means no ticking: clients never tick, and any other entity type gets none.
        if (level.isClientSide() || type != WaterControlContent.SIPHON_END_ENTITY.get()) return null;
        // The double cast fits the lambda typed for SiphonEndBlockEntity to the generic T. The
        // type check above guarantees the match.
        return (BlockEntityTicker<T>) (BlockEntityTicker<SiphonEndBlockEntity>) (l, p, s, end) -> {
            // The pattern binds the ServerLevel that serverTick takes. The client case was already
            // excluded above.
            if (l instanceof ServerLevel server) end.serverTick(server);
        };
    }
}
