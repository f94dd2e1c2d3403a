// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends payloads from the server. Each payload goes through its codec; the stand-in has no client
 * connection, so a client-side handler runs only when one is registered (a client was started).
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        send(player, payload);
        for (CustomPacketPayload p : more) send(player, p);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        // In this stub every player in the entity's server level gets the payloads, not only those
        // tracking the entity as in NeoForge. On a client level nothing is sent.
        if (entity.level() instanceof net.minecraft.server.level.ServerLevel level) {
            for (ServerPlayer player : level.players()) sendToPlayer(player, payload, more);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Channel channel = PayloadRegistrar.CHANNELS.get(payload.type().id());
        if (channel == null || !channel.toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent to clients");
        }
        // A joined client handles it as its own player; else the handler sees the server's player.
        net.minecraft.world.entity.player.Player to = net.neoforged.fml.loading.FMLEnvironment.getDist() == net.neoforged.api.distmarker.Dist.CLIENT
                && net.minecraft.client.Minecraft.getInstance().player != null ? net.minecraft.client.Minecraft.getInstance().player : player;
        channel.deliver(payload, channel.clientHandler, IPayloadContext.of(to, PacketFlow.CLIENTBOUND));
    }
}
