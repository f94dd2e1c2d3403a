// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

/** A server with no local player. */
public class DedicatedServer extends MinecraftServer {
}
