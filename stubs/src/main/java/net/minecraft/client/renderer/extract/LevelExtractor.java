// Stand-in for Minecraft's net.minecraft.client.renderer.extract.LevelExtractor
package net.minecraft.client.renderer.extract;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;

/** Turns the level into render state; keeps the sections whose meshes must be rebuilt. */
public class LevelExtractor {
    private final LongOpenHashSet dirtySections = new LongOpenHashSet();
    private boolean allChanged;
    /** The renderer whose drawn sections this extractor fills. */
    private final net.minecraft.client.renderer.LevelRenderer levelRenderer;
    /** Which sections are dirty. */
    private net.minecraft.client.@org.jspecify.annotations.Nullable SectionUpdateTracker sectionUpdateTracker =
            new net.minecraft.client.SectionUpdateTracker();

    public LevelExtractor(net.minecraft.client.renderer.LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
    }

    /** Queues the section (at section coordinates) for a mesh rebuild. */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        setSectionDirty(sectionX, sectionY, sectionZ, false);
    }

    /** Queues the section for a mesh rebuild; {@code playerChanged} when a player's edit caused it. */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean playerChanged) {
        dirtySections.add(BlockPos.asLong(sectionX, sectionY, sectionZ));
        if (sectionUpdateTracker != null) sectionUpdateTracker.setDirty(sectionX, sectionY, sectionZ, playerChanged);
    }

    /** Keeps, of the renderer's drawn sections, those inside the frustum. */
    public void applyFrustum(net.minecraft.client.renderer.culling.Frustum frustum) {
        levelRenderer.visibleSections().removeIf(section -> !frustum.isVisible(new net.minecraft.world.phys.AABB(section.getRenderOrigin()).expandTowards(15.0, 15.0, 15.0)));
        levelRenderer.nearbyVisibleSections().removeIf(section -> !levelRenderer.visibleSections().contains(section));
    }

    /** Everything is to be rebuilt. */
    public void allChanged() {
        allChanged = true;
    }
}
