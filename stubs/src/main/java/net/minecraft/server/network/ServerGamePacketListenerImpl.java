// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The server end of a player's connection; packets sent on the stand-in go nowhere. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    public Connection getConnection() { return connection; }

    public void send(Packet<?> packet) {
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        PayloadRegistrar.Channel<?> channel = PayloadRegistrar.CHANNELS.get(type.id());
        return channel != null && channel.toClient;
    }

    /** Whether the payload's type is registered to travel to clients. */
    public boolean hasChannel(CustomPacketPayload payload) {
        PayloadRegistrar.Channel<?> channel = PayloadRegistrar.CHANNELS.get(payload.type().id());
        return channel != null && channel.toClient;
    }

    private boolean clientLoaded;

    /** Marks the player's client as done loading the world. */
    public void markClientLoaded() { clientLoaded = true; }

    public boolean hasClientLoaded() { return clientLoaded; }

    /** Whether the other side runs NeoForge or plain vanilla. */
    public net.neoforged.neoforge.network.connection.ConnectionType getConnectionType() {
        return net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE;
    }
}
