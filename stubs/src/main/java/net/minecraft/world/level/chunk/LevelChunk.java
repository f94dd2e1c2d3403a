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

    /** Runs once the chunk is in its level: fixes block entities and the like. */
    public interface PostLoadProcessor {
    }

    private LevelChunkSection @org.jspecify.annotations.Nullable [] ownSections;
    private final java.util.Map<net.minecraft.world.level.levelgen.Heightmap.Types, long[]> rawHeightmaps =
            new java.util.EnumMap<>(net.minecraft.world.level.levelgen.Heightmap.Types.class);

    /** A chunk holding its own sections, as one read from a save is. */
    public LevelChunk(Level level, ChunkPos pos, UpgradeData upgradeData,
            net.minecraft.world.ticks.LevelChunkTicks<net.minecraft.world.level.block.Block> blockTicks,
            net.minecraft.world.ticks.LevelChunkTicks<net.minecraft.world.level.material.Fluid> fluidTicks,
            long inhabitedTime, LevelChunkSection @org.jspecify.annotations.Nullable [] sections,
            @org.jspecify.annotations.Nullable PostLoadProcessor postLoad,
            net.minecraft.world.level.levelgen.blending.@org.jspecify.annotations.Nullable BlendingData blendingData) {
        this(level, pos);
        // Only the sections are kept; the upgrade data, ticks, inhabited time, post-load processor
        // and blending data are dropped, though Minecraft's chunk stores them all.
        this.ownSections = sections;
    }

    @Override
    public LevelChunkSection[] getSections() {
        return ownSections != null ? ownSections : super.getSections();
    }

    /** Sets a heightmap's packed data, as read from a save. */
    public void setHeightmap(net.minecraft.world.level.levelgen.Heightmap.Types type, long[] data) {
        rawHeightmaps.put(type, data.clone());
    }
}
