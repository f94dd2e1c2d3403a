/*
 * Defines the hull hatch block, with open, facing and waterlogged states and a fixed pressure
 * rating. It loses its collision when open and toggles on use. Before opening, it looks for an
 * airlock controller by searching a cube around the hatch for one whose scanned room lists the
 * hatch among its walls. If that controller holds the hatch shut, the use becomes a request to the
 * controller, and the controller's reply is shown to the player instead of the hatch toggling.
 * Closing is never checked.
 */
package com.melnevex.tech.pressure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A hatch in a pressure hull. Closed, it is part of the wall; open, it is a
 * gap the room leaks through. An airlock controls its hatches: a hatch it
 * holds shut will not open, and opening one on a request starts its cycle.
 */
public class HatchBlock extends Block implements Hulls.PressureRated, SimpleWaterloggedBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** How far an airlock controller may be from its hatch, in blocks. */
    public static final int HOLDER_REACH = 16;

    /**
     * An open hatch has no collision, so entities pass through it; its outline shape is not
     * overridden.
     */
    private static final VoxelShape OPEN_SHAPE = Shapes.empty();

    /**
     * The pressure difference the hatch holds, in atm, the same for every state.
     */
    private final double ratedAtm;

    public HatchBlock(double ratedAtm, BlockBehaviour.Properties properties) {
        super(properties);
        this.ratedAtm = ratedAtm;
        registerDefaultState(stateDefinition.any().setValue(OPEN, false).setValue(FACING, Direction.NORTH)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN, FACING, WATERLOGGED);
    }

    @Override
    public double ratedAtm(BlockState state) {
        return ratedAtm;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The hatch faces the face of the block it was placed against, and it always starts closed
        // and dry.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged hatch reports a still water source, so water stays inside it.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(OPEN) ? OPEN_SHAPE : super.getCollisionShape(state, level, pos, context);
    }

    /** The airlock whose room has this hatch in its walls, or null. */
    public static @Nullable AirlockBlockEntity holder(Level level, BlockPos hatch) {
        // Returns the first controller met in iteration order. Only airlocks with a scanned space
        // count, and the hatch is matched by its packed position in that space's wall set.
        for (BlockPos p : BlockPos.betweenClosed(hatch.offset(-HOLDER_REACH, -HOLDER_REACH, -HOLDER_REACH),
                hatch.offset(HOLDER_REACH, HOLDER_REACH, HOLDER_REACH))) {
            if (level.getBlockEntity(p) instanceof AirlockBlockEntity lock && lock.space() != null
                    && lock.space().walls().contains(hatch.asLong())) {
                return lock;
            }
        }
        return null;
    }

    /** Opens or closes a hatch (with its sound); {@code player} hears nothing special. */
    public static void set(Level level, BlockPos pos, BlockState state, boolean open, @Nullable Player player) {
        // UPDATE_ALL sends the new state to clients and notifies neighbours.
        level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_ALL);
        net.minecraft.sounds.SoundEvent sound = open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE;
        level.playSound(player, pos, sound, SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // On the client the use only reports success; all toggling and airlock checks run on the
        // server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        boolean open = state.getValue(OPEN);
        // Closing skips the airlock lookup entirely, so a hatch can always be shut by hand.
        AirlockBlockEntity lock = open ? null : holder(server, pos);
        if (lock != null) {
            Component held = lock.holdsShut(pos);
            // A non-null reason means the airlock keeps this hatch closed. The hatch then asks the
            // airlock to cycle and shows the airlock's answer instead of opening.
            if (held != null) {
                Component said = lock.request(pos);
                player.sendOverlayMessage(said);
                return InteractionResult.SUCCESS;
            }
        }
        set(server, pos, state, !open, player);
        return InteractionResult.SUCCESS;
    }
}
