// Stand-in for Minecraft's net.minecraft.server.level.ChunkTaskDispatcher
package net.minecraft.server.level;

/** Hands chunk work to the chunk system's queues; the stand-in's chunks need none. */
public class ChunkTaskDispatcher {
}
