// Stand-in for Minecraft's net.minecraft.client.renderer.Octree
package net.minecraft.client.renderer;

import net.minecraft.core.SectionPos;

/** The visible render sections sorted into a tree around the camera, for near-to-far traversal. */
public class Octree {
    private final SectionPos cameraSection;
    private final int renderDistance;
    private final int sectionsPerChunk;
    private final int minBlockY;

    public Octree(SectionPos cameraSection, int renderDistance, int sectionsPerChunk, int minBlockY) {
        this.cameraSection = cameraSection;
        this.renderDistance = renderDistance;
        this.sectionsPerChunk = sectionsPerChunk;
        this.minBlockY = minBlockY;
    }

    /** Whether the section lies within the tree's reach around the camera, horizontally and vertically. */
    public boolean contains(SectionPos section) {
        return Math.abs(section.x() - cameraSection.x()) <= renderDistance
                && Math.abs(section.z() - cameraSection.z()) <= renderDistance
                && Math.abs(section.y() - cameraSection.y()) <= Math.max(renderDistance, sectionsPerChunk)
                && SectionPos.sectionToBlockCoord(section.y()) + 15 >= minBlockY;
    }
}
