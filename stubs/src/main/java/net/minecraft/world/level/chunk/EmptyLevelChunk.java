// Stand-in for Minecraft's net.minecraft.world.level.chunk.EmptyLevelChunk
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** A chunk that holds nothing and keeps nothing set in it: all air, one biome. */
public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        // The biome is dropped, which Minecraft's empty chunk keeps to answer biome queries.
        super(level, pos);
    }

}
