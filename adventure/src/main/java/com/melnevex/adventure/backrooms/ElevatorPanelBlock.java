/*
 * Passes a server-side right click on the panel to Elevators.press, and shows the presser an
 * overlay message when the result is BUSY or DEAD; a departure shows no message.
 */
package com.melnevex.adventure.backrooms;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The button inside the cab. Press it and the elevator goes. */
public final class ElevatorPanelBlock extends Block {
    public ElevatorPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server runs the press; on the client the click just reports success.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer p) {
            Elevators.Press result = Elevators.press(server, pos);
            switch (result) {
                case BUSY -> p.sendOverlayMessage(
                        Component.translatable("message.melnevex_adventure.elevator.busy"));
                case DEAD -> p.sendOverlayMessage(
                        Component.translatable("message.melnevex_adventure.elevator.dead"));
                default -> {
                }
            }
        }
        // SUCCESS is returned on both sides and for every press result, so the click is consumed
        // even when the elevator refuses.
        return InteractionResult.SUCCESS;
    }
}
