/*
 * Defines a block that faces horizontally and, when used on the server, calls crank on the lift
 * head beside it with +1, or with -1 while the player sneaks. It then plays a chain sound and
 * sends the player an overlay message. If there is no head, or the head's hands() is false, it
 * sends a message saying so and fails instead. report builds the reply: it passes the head's
 * imbalance and its combined car and counterweight mass to LiftPhysics.handSpeed to get the speed
 * in the chosen direction.
 */
package com.melnevex.tech.travel.lift;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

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
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A winding handle for a hand-driven lift head. Right-click to wind up;
 * sneak-right-click to wind down. The player is told the resulting speed
 * and the current imbalance.
 */
public final class CrankBlock extends HorizontalDirectionalBlock {

    public CrankBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the fallback; getStateForPlacement sets the facing whenever the block is
        // placed by a player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected @Nullable MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(CrankBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the opposite of the player's horizontal direction, so the handle faces back toward
        // the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        LiftHeadBlockEntity head = LiftHeadBlock.beside(level, pos);
        // The client always reports success here; only the server checks the head and can answer
        // FAIL.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        if (head == null || !head.hands()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.lift.crank_alone"));
            return InteractionResult.FAIL;
        }

        // isSecondaryUseActive is true while the player sneaks, which gives -1.
        int dir = player.isSecondaryUseActive() ? -1 : 1;
        head.crank(dir);
        level.playSound(null, pos, SoundEvents.CHAIN_STEP, SoundSource.BLOCKS, 0.4F,
                dir > 0 ? 1.2F : 0.9F);
        player.sendOverlayMessage(report(head, dir));
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Tell the player what turning it does right now: the hand speed in this
     * direction and the signed imbalance.
     */
    private static Component report(LiftHeadBlockEntity head, int dir) {
        if (head.car() == null) return Component.translatable("message.melnevex_tech.lift.no_car_hands");

        double imbalance = head.imbalanceKg();
        // The moving mass is the car plus the counterweight, because both are moved together.
        double moving = head.carKg() + head.counterKg();
        double v = LiftPhysics.handSpeed(imbalance, moving, dir);
        String kg = LiftHeadBlockEntity.signedKg(imbalance);

        // A speed of 0 means the crank cannot move the lift in this direction, so the signed
        // imbalance is shown on its own as the reason.
        if (v == 0) {
            // No speed by hand in this direction; say why.
            return Component.translatable("message.melnevex_tech.lift.too_heavy", kg);
        }

        return Component.translatable(dir > 0
                ? "message.melnevex_tech.lift.winding_up"
                : "message.melnevex_tech.lift.winding_down",
                String.format(Locale.ROOT, "%.1f", v), kg);
    }
}
