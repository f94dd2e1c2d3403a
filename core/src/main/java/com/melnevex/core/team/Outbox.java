package com.melnevex.core.team;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Somewhere team traffic can go. {@link #LIVE} delivers to the player's real connection.
 */
public interface Outbox {

    void send(ServerPlayer player, CustomPacketPayload packet);

    void tell(ServerPlayer player, Component message);

    Outbox LIVE = new Outbox() {
        @Override
        public void send(ServerPlayer player, CustomPacketPayload packet) {
            // only clients that have this payload's channel receive it
            if (player.connection != null && player.connection.hasChannel(packet)) {
                // Sending is skipped quietly when the client lacks the channel, so a player
                // without the mod gets no error.
                PacketDistributor.sendToPlayer(player, packet);
            }
        }

        @Override
        public void tell(ServerPlayer player, Component message) {
            // A player with no connection receives nothing, and no error is raised.
            if (player.connection != null) {
                player.sendSystemMessage(message);
            }
        }
    };
}
