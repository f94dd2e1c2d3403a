// Stand-in for Minecraft's net.minecraft.server.network.ServerConnectionListener
package net.minecraft.server.network;

import io.netty.channel.ChannelFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The server's listening sockets; the stand-in's server listens on none. */
public class ServerConnectionListener {
    /** The listening channels; private, as in the game, where mods reach it by reflection. */
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
}
