// Stand-in for Minecraft's net.minecraft.client.renderer.extract.LevelExtractor
package net.minecraft.client.renderer.extract;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;

/** Turns the level into render state; keeps the sections whose meshes must be rebuilt. */
public class LevelExtractor {
    private final LongOpenHashSet dirtySections = new LongOpenHashSet();
    private boolean allChanged;

    /** Queues the section (at section coordinates) for a mesh rebuild. */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(BlockPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** Everything is to be rebuilt. */
    public void allChanged() {
        allChanged = true;
    }
}
