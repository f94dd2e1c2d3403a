// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.LayerDefinition
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh with its texture size, ready to bake into a model part tree. */
public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int textureWidth;
    private final int textureHeight;

    private LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh, textureWidth, textureHeight);
    }

    public LayerDefinition apply(MeshTransformer transformer) {
        return new LayerDefinition(transformer.apply(mesh), textureWidth, textureHeight);
    }

    public ModelPart bakeRoot() {
        float scale = mesh instanceof MeshTransformer.ScaledMesh scaled ? scaled.scale() : 1.0F;
        // The texture size is not used in baking in this stub; Minecraft bakes the cubes' UVs
        // against it.
        return mesh.getRoot().bake(scale);
    }
}
