// Stand-in for Minecraft's net.minecraft.network.protocol.Packet
package net.minecraft.network.protocol;

/** A message sent over a connection. */
public interface Packet<T> {

    /** Hands the packet to its listener, which acts on it. */
    default void handle(T listener) {
    }

    /**
     * The packet's kind, for logs. The stand-in numbers kinds by class, as an int, so packets
     * whose own data has an int {@code type} (a level event's) can keep it.
     */
    default int type() {
        return getClass().getName().hashCode();
    }
}
