// Stand-in for Minecraft's net.minecraft.server.level.ChunkLevel
package net.minecraft.server.level;

/** Chunk levels: lower keeps a chunk more fully loaded. */
public final class ChunkLevel {
    /** A chunk at a level above this is not loaded at all. */
    public static final int MAX_LEVEL = 44;

    private ChunkLevel() {
    }
}
