// Stand-in for Minecraft's net.minecraft.network.protocol.PacketType
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

/** The kind of a packet: its direction and name. */
public record PacketType<T extends Packet<?>>(PacketFlow flow, Identifier id) {
    @Override
    public String toString() {
        return flow.name().toLowerCase() + "/" + id;
    }
}
