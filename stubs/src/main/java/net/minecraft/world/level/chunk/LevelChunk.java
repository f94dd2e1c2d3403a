// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.core.BlockPos;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** One chunk of a level; the blocks themselves live in the level. */
public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    public Level getLevel() {
        return level;
    }

    /** The block entities in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.blockEntitiesInChunk(chunkPos.x(), chunkPos.z());
    }
}
