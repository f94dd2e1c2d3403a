// Stand-in for Minecraft's net.minecraft.util.debug.LevelDebugSynchronizers
package net.minecraft.util.debug;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** Sends debug-renderer data of a level to players who asked for it; the stand-in has no debug renderers. */
public class LevelDebugSynchronizers {
    /** A player started seeing the chunk; its debug data would be sent now. */
    public void startTrackingChunk(ServerPlayer player, ChunkPos pos) {
    }

}
