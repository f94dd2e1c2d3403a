// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionMesh
package net.minecraft.client.renderer.chunk;

/** The compiled geometry of one 16-block render section. */
public interface SectionMesh extends AutoCloseable {
    /** Whether the section can be seen into from one face out of the other. */
    default boolean facesCanSeeEachother(net.minecraft.core.Direction from, net.minecraft.core.Direction to) {
        return true;
    }

    /** Whether any layer of the mesh has geometry to draw. */
    default boolean hasRenderableLayers() {
        return false;
    }

    @Override
    default void close() {
    }
}
