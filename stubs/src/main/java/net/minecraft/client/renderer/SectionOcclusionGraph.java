// Stand-in for Minecraft's net.minecraft.client.renderer.SectionOcclusionGraph
package net.minecraft.client.renderer;

import java.util.concurrent.atomic.AtomicBoolean;

/** Works out which render sections the camera can see through the ones in front of them. */
public class SectionOcclusionGraph {
    private final AtomicBoolean needsFullUpdate = new AtomicBoolean(true);
    private final AtomicBoolean needsFrustumUpdate = new AtomicBoolean(true);

    /** The sections traced for one camera position, sorted into an octree around the camera. */
    static class GraphStorage {
        final Octree sectionTree;

        GraphStorage(net.minecraft.core.SectionPos cameraSection, int renderDistance, int sectionsPerChunk, int minBlockY) {
            this.sectionTree = new Octree(cameraSection, renderDistance, sectionsPerChunk, minBlockY);
        }
    }

    /** Drops what was worked out, so the next frame traces the view afresh. */
    public void invalidate() {
        needsFullUpdate.set(true);
    }
}
