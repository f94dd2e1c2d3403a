// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Something drawn over a renderer's model: a collar, glowing eyes, worn gear. */
public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    public abstract void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot);

    /** Draws {@code model}, posed like the parent, with another texture tinted {@code color}. */
    protected static <S extends LivingEntityRenderState> void coloredCutoutModelCopyLayerRender(
            EntityModel<S> model, Identifier texture, PoseStack pose, SubmitNodeCollector collector, int lightCoords,
            S state, int color, int order) {
        if (state.isInvisible) return;
        model.setupAnim(state);
        // Always passes no overlay, so in this stub the copied model never flashes red when hurt,
        // unlike Minecraft, which takes the overlay from the living state.
        collector.order(order).submitModel(model, state, pose, RenderTypes.entityCutoutNoCull(texture), lightCoords,
                OverlayTexture.NO_OVERLAY, color, null, state.outlineColor);
    }
}
