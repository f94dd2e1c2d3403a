// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.MeshTransformer
package net.minecraft.client.model.geom.builders;

/** Changes a mesh as its layer is derived from another, as for a baby's scaled-down body. */
@FunctionalInterface
public interface MeshTransformer {
    MeshDefinition apply(MeshDefinition mesh);

    /** Scales the whole mesh by {@code scale}. */
    static MeshTransformer scaling(float scale) {
        return mesh -> new ScaledMesh(mesh, scale);
    }

    /** A mesh whose root bakes at a scale. */
    final class ScaledMesh extends MeshDefinition {
        private final MeshDefinition inner;
        private final float scale;

        ScaledMesh(MeshDefinition inner, float scale) {
            this.inner = inner;
            this.scale = scale;
        }

        @Override
        public PartDefinition getRoot() {
            return inner.getRoot();
        }

        public float scale() {
            return scale;
        }
    }
}
