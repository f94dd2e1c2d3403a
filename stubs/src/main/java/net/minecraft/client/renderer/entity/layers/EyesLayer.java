// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.EyesLayer
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** A full-bright layer of the parent's model, as for glowing eyes. */
public abstract class EyesLayer<S extends EntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    public EyesLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    public abstract RenderType renderType();

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot) {
        collector.order(1).submitModel(getParentModel(), state, pose, renderType(), 0xF00000, OverlayTexture.NO_OVERLAY,
                -1, null, state.outlineColor);
    }
}
