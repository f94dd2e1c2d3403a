/*
 * Extends the game's level light engine in three places. Chunk reads may go through a wrap,
 * emission and passage also consult ExternalLight for the engine's level, and the statuses of many
 * sections in one column can be set in a single call. The wrap is taken while the engine is being
 * built, so it stays fixed for the engine's life.
 */
package com.melnevex.core.light;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/**
 * The propagation engine behind {@link MelneVexServerLight}: the game's own light propagation, fed in
 * batches, with whole-column section updates in one call. Light from outside the blocks ({@link ExternalLight})
 * shines and passes as block light does, and on a world that wraps around (the {@link LightWrap} its server light
 * was built with) a repeat's chunk is read as the tile's.
 */
public final class MelneVexLightEngine extends LevelLightEngine {
    public MelneVexLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        // The wrap has to be chosen before super runs, so this static call reads it from
        // MelneVexServerLight.CONSTRUCTING_WRAP; a null there builds an unwrapped engine.
        super(wrapped(chunks, MelneVexServerLight.CONSTRUCTING_WRAP.get()), blockLight, skyLight);
    }

    /** The chunks as light reads them: through the wrap, when there is one. */
    private static LightChunkGetter wrapped(LightChunkGetter chunks, @Nullable LightWrap wrap) {
        if (wrap == null) return chunks;
        return new LightChunkGetter() {
            @Override
            public @Nullable ChunkAccess getChunkForLighting(int chunkX, int chunkZ) {
                // Only the chunk lookup is remapped: with a 4 by 4 wrap, a request for chunk
                // (5,-1) reads chunk (1,3).
                return chunks.getChunkForLighting(wrap.chunkX(chunkX), wrap.chunkZ(chunkZ));
            }

            @Override
            public Level getLevel() {
                return chunks.getLevel();
            }
        };
    }

    /** An external source shines as a block giving off that light would. */
    @Override
    protected int getEmission(BlockPos pos, BlockState state) {
        ExternalLight external = ExternalLight.ifAny(levelHeightAccessor);
        // Taking the larger value lets an external source brighten a spot but never dim a block's
        // own glow.
        return external == null ? super.getEmission(pos, state) : Math.max(super.getEmission(pos, state), external.at(pos.asLong()));
    }

    /** Light passes a position stamped clear, whatever stands there. */
    @Override
    protected boolean passes(BlockPos pos, BlockState state) {
        return super.passes(pos, state) || ExternalLight.clearAt(levelHeightAccessor, pos.asLong());
    }

    /** Marks {@code count} sections of one chunk column, given by their section y, empty or filled. */
    public void updateSectionStatuses(int chunkX, int chunkZ, int[] sectionYs, int count, boolean empty) {
        for (int i = 0; i < count; i++) {
            // Only the first count entries of sectionYs are read, so the array may be longer than
            // count.
            updateSectionStatus(SectionPos.of(chunkX, sectionYs[i], chunkZ), empty);
        }
    }
}
