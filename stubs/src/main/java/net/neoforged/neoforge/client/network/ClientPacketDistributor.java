// Stand-in for NeoForge's net.neoforged.neoforge.client.network.ClientPacketDistributor
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Sends payloads from the client to the server it is joined to (the host's server, as its first player). */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        // NeoForge sends over the client's connection, but this stub calls the server handler
        // directly, as the local server's first player. Without a server or player, nothing is
        // delivered.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null || server.getPlayerList().getPlayers().isEmpty() ? null
                : server.getPlayerList().getPlayers().getFirst();
        for (CustomPacketPayload p : prepend(payload, more)) {
            PayloadRegistrar.Channel channel = PayloadRegistrar.CHANNELS.get(p.type().id());
            if (channel == null || !channel.toServer) {
                throw new IllegalStateException("Payload " + p.type().id() + " is not registered to be sent to the server");
            }
            if (player != null) channel.deliver(p, channel.serverHandler, IPayloadContext.of(player, PacketFlow.SERVERBOUND));
        }
    }

    private static CustomPacketPayload[] prepend(CustomPacketPayload first, CustomPacketPayload[] more) {
        CustomPacketPayload[] all = new CustomPacketPayload[more.length + 1];
        all[0] = first;
        System.arraycopy(more, 0, all, 1, more.length);
        return all;
    }
}
