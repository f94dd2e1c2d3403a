// Stand-in for Minecraft's net.minecraft.world.level.chunk.LightChunkGetter
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Where a light engine finds chunks and their level. */
public interface LightChunkGetter {

    /** The chunk light is read from, or null while it is not there. */
    @Nullable ChunkAccess getChunkForLighting(int chunkX, int chunkZ);

    Level getLevel();
}
