// Stand-in for Minecraft's net.minecraft.network.protocol.Packet
package net.minecraft.network.protocol;

/** A message sent over a connection. */
public interface Packet<T> {

    /** Hands the packet to its listener, which acts on it. */
    default void handle(T listener) {
    }
}
