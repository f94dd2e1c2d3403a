// Stand-in for Minecraft's net.minecraft.network.Connection
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.PacketFlow;

/** One network connection; on the stand-in nothing is sent over it. */
public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }


    /** Whether the connection is in-process, as in single player. */
    public boolean isMemoryConnection() {
        // Always false in this stub; Minecraft's Connection gives true on an in-process local
        // channel.
        return false;
    }
}
