// Stand-in for Minecraft's net.minecraft.client.renderer.Octree
package net.minecraft.client.renderer;

import net.minecraft.core.SectionPos;

/** The visible render sections sorted into a tree around the camera, for near-to-far traversal. */
public class Octree {
    /**
     * This stub builds no tree, unlike the game's.
     */
    public Octree(SectionPos cameraSection, int renderDistance, int sectionsPerChunk, int minBlockY) {
    }
}
