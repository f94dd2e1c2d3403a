/*
 * Defines a block that faces horizontally and whose released state is flipped each time a player
 * uses it on the server. The new state is stored with full block updates, a lever click is played,
 * the lift head beside the block is asked to resurvey, and the player gets an overlay message. If
 * there is no head, or the head's hands() is false, the message is the same whichever way the
 * brake was switched.
 */
package com.melnevex.tech.travel.lift;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The lift's brake, toggled by hand. Each toggle makes the lift head beside it
 * re-survey.
 */
public final class LiftBrakeBlock extends HorizontalDirectionalBlock {

    /** True when the brake is released, false when it is engaged. */
    public static final BooleanProperty RELEASED = BooleanProperty.create("released");

    public LiftBrakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed brake starts engaged.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(RELEASED, false));
    }

    @Override
    protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(LiftBrakeBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RELEASED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the brake back toward the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server flips the state, so one use cannot flip it twice.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // The new value is the opposite of the current state, so each use switches between
        // released and engaged.
        boolean released = !state.getValue(RELEASED);
        // UPDATE_ALL notifies neighbours and sends the change to clients. The state is written
        // before resurvey runs below, so the head sees the new value.
        level.setBlock(pos, state.setValue(RELEASED, released), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.4F,
                released ? 0.6F : 0.5F);

        // Let the head pick up the new brake state.
        LiftHeadBlockEntity head = LiftHeadBlock.beside(level, pos);
        if (head != null) { head.resurvey(); }

        // Only a head whose hands() is true gets a message saying which way the brake now stands.
        player.sendOverlayMessage(Component.translatable(head == null || !head.hands()
                ? "message.melnevex_tech.lift.brake_alone"
                : released ? "message.melnevex_tech.lift.brake_off"
                        : "message.melnevex_tech.lift.brake_on"));
        return InteractionResult.SUCCESS_SERVER;
    }
}
