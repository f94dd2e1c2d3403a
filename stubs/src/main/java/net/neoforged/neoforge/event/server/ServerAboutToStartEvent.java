// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerAboutToStartEvent
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired before the server loads its levels. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
