// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** The server a single-player client runs in-process. */
public class IntegratedServer extends MinecraftServer {
}
