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
 * A level's light engine. Block light is worked out plainly when read: the brightest light-emitting block
 * within reach, less one for each step taken through blocks light passes (levels read sky light from the open
 * sky). It keeps the work asked of it, so callers see checks and section data queued and then run.
 */
public class LevelLightEngine {
    protected final LevelHeightAccessor levelHeightAccessor;
    private final LightChunkGetter chunks;
    private int pending;

    /**
     * Both flags are ignored, so both layers always answer, unlike Minecraft, which builds no
     * engine for a layer that is turned off.
     */
    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.levelHeightAccessor = chunks.getLevel();
        this.chunks = chunks;
    }

    /** The block at a position, read through its chunk; null where the chunk is not there. */
    protected net.minecraft.world.level.block.state.@Nullable BlockState getState(BlockPos pos) {
        net.minecraft.world.level.chunk.ChunkAccess chunk = chunks.getChunkForLighting(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null || !levelHeightAccessor.isInsideBuildHeight(pos.getY()) ? null : chunk.getBlockState(pos);
    }

    /** The light a block gives off. */
    protected int getEmission(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return state.getLightEmission();
    }

    /** Whether light passes through a block: it does not fill its space. */
    protected boolean passes(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return !state.canOcclude();
    }

    /** Block light at a position: searched outward step by step through blocks light passes, as far as light could still beat the best found. */
    private int blockLight(BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState here = getState(pos);
        if (here == null) return 0;
        int best = getEmission(pos, here);
        if (!passes(pos, here)) return best;
        it.unimi.dsi.fastutil.longs.LongOpenHashSet seen = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        it.unimi.dsi.fastutil.longs.LongArrayList ring = new it.unimi.dsi.fastutil.longs.LongArrayList();
        seen.add(pos.asLong());
        ring.add(pos.asLong());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Each step costs exactly one level, whatever the block light passes through, unlike
        // Minecraft, where a block can dim light by more than one.
        for (int step = 1; step < 15 - best && !ring.isEmpty(); step++) {
            it.unimi.dsi.fastutil.longs.LongArrayList next = new it.unimi.dsi.fastutil.longs.LongArrayList();
            for (int i = 0; i < ring.size(); i++) {
                for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
                    at.set(BlockPos.getX(ring.getLong(i)) + side.getStepX(), BlockPos.getY(ring.getLong(i)) + side.getStepY(),
                            BlockPos.getZ(ring.getLong(i)) + side.getStepZ());
                    if (!seen.add(at.asLong())) continue;
                    net.minecraft.world.level.block.state.BlockState state = getState(at);
                    if (state == null) continue;
                    best = Math.max(best, getEmission(at, state) - step);
                    if (passes(at, state)) next.add(at.asLong());
                }
            }
            ring = next;
        }
        return best;
    }

    public void checkBlock(BlockPos pos) {
        pending++;
    }

    public boolean hasLightWork() {
        return pending > 0;
    }

    /** Runs the queued work; returns how much there was. */
    public int runLightUpdates() {
        // Only the count is returned and cleared, and no light is spread; Minecraft propagates the
        // queued changes here.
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
                if (layer == LightLayer.BLOCK) return blockLight(pos);
                // Sky light comes only from section data queued here, and is 0 elsewhere;
                // Minecraft's sky engine also works it out itself.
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
