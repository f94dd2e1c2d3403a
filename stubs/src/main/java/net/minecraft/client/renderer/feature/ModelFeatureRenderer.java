// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer
package net.minecraft.client.renderer.feature;

/** Draws submitted models; the stand-in keeps only the crumbling overlay type the renderers pass on. */
public class ModelFeatureRenderer {
    /** The cracks drawn over a block being broken: how far along, and in which pose. */
    public record CrumblingOverlay(int progress, com.mojang.blaze3d.vertex.PoseStack.Pose cameraPose) {
    }
}
