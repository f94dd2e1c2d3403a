// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.jspecify.annotations.Nullable;

/**
 * A level's light engine. The stand-in computes no light (levels read sky light from the open sky); it
 * keeps the work asked of it, so callers see checks and section data queued and then run.
 */
public class LevelLightEngine {
    protected final LevelHeightAccessor levelHeightAccessor;
    private int pending;

    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.levelHeightAccessor = chunks.getLevel();
    }

    public void checkBlock(BlockPos pos) {
        pending++;
    }

    public boolean hasLightWork() {
        return pending > 0;
    }

    /** Runs the queued work; returns how much there was. */
    public int runLightUpdates() {
        int done = pending;
        pending = 0;
        return done;
    }

    public void updateSectionStatus(SectionPos pos, boolean empty) {
        pending++;
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    public void propagateLightSources(ChunkPos pos) {
        pending++;
    }

    public void retainData(ChunkPos pos, boolean retain) {
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        pending++;
        java.util.Map<Long, DataLayer> stored = layer == LightLayer.SKY ? skyData : blockData;
        if (data == null) stored.remove(pos.asLong());
        else stored.put(pos.asLong(), data);
    }

    private final java.util.Map<Long, DataLayer> skyData = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<Long, DataLayer> blockData = new java.util.concurrent.ConcurrentHashMap<>();

    /** One layer of the light: the section data queued for it, and the level's light values. */
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        java.util.Map<Long, DataLayer> stored = layer == LightLayer.SKY ? skyData : blockData;
        return new LayerLightEventListener() {
            @Override
            public @Nullable DataLayer getDataLayerData(SectionPos pos) {
                return stored.get(pos.asLong());
            }

            @Override
            public int getLightValue(BlockPos pos) {
                DataLayer data = stored.get(SectionPos.asLong(pos));
                return data == null ? 0 : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
            }
        };
    }

    /** Light sections reach one section past the level at each end. */
    public int getMinLightSection() {
        return levelHeightAccessor.getMinSectionY() - 1;
    }

    public int getMaxLightSection() {
        return levelHeightAccessor.getMaxSectionY() + 2;
    }
}
