// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionLayer
package net.minecraft.client.renderer.chunk;

/** Which pass of a chunk section draws a quad. */
public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT
}
