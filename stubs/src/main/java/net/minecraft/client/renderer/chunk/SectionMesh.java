// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionMesh
package net.minecraft.client.renderer.chunk;

/** The compiled geometry of one 16-block render section. */
public interface SectionMesh extends AutoCloseable {
    /** Whether any layer of the mesh has geometry to draw. */
    default boolean hasRenderableLayers() {
        return false;
    }

    @Override
    default void close() {
    }
}
