// Stand-in for Minecraft's net.minecraft.server.level.FullChunkStatus
package net.minecraft.server.level;

/** How live a loaded chunk is. */
public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING
}
