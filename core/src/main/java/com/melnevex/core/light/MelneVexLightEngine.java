package com.melnevex.core.light;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The propagation engine behind {@link MelneVexServerLight}: the game's own light propagation, fed in
 * batches, with whole-column section updates in one call.
 */
public final class MelneVexLightEngine extends LevelLightEngine {
    public MelneVexLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        super(chunks, blockLight, skyLight);
    }

    /** Marks {@code count} sections of one chunk column, given by their section y, empty or filled. */
    public void updateSectionStatuses(int chunkX, int chunkZ, int[] sectionYs, int count, boolean empty) {
        for (int i = 0; i < count; i++) {
            updateSectionStatus(SectionPos.of(chunkX, sectionYs[i], chunkZ), empty);
        }
    }
}
