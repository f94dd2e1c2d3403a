// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The client's connection to a server, with the payload channels the server announced. */
public class ClientPacketListener implements net.minecraft.network.protocol.game.ClientGamePacketListener {
    private final Set<Identifier> channels = new HashSet<>();

    public void addChannel(Identifier id) {
        channels.add(id);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    /** Whether the other side runs NeoForge or plain vanilla. */
    public net.neoforged.neoforge.network.connection.ConnectionType getConnectionType() {
        return net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE;
    }
}
