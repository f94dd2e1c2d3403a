// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Set by the host when a server starts, cleared when it stops. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
