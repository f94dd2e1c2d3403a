// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.CompiledSectionMesh
package net.minecraft.client.renderer.chunk;

/** A section's mesh once compiled; {@link #EMPTY} for a section with nothing to draw. */
public class CompiledSectionMesh implements SectionMesh {
    public static final CompiledSectionMesh EMPTY = new CompiledSectionMesh();

    /** A mesh that is compiled and holds nothing to draw. */
    public static final CompiledSectionMesh UNCOMPILED = new CompiledSectionMesh();

    /** Whether any layer has geometry. */
    @Override
    public boolean hasRenderableLayers() {
        // This is always false here, even for a section with geometry, while Minecraft checks its
        // layer buffers.
        return false;
    }
}
