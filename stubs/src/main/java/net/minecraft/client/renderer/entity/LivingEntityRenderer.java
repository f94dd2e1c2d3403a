// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Renders a living entity's model and layers, posed from its render state. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState,
        M extends EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    /** The overlay for the hurt flash and the white death fade. */
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlay) {
        return net.minecraft.client.renderer.texture.OverlayTexture.pack((int) (whiteOverlay * 15.0F), state.hasRedOverlay ? 3 : 10);
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Yaw and head yaw are read unblended here, while Minecraft interpolates the body and head
        // turns with the partial tick.
        state.bodyRot = entity.getYRot();
        state.yRot = entity.getYHeadRot() - entity.getYRot();
        state.xRot = entity.getXRot();
        state.isBaby = entity.isBaby();
        state.ageScale = entity.isBaby() ? 0.5F : 1.0F;
        state.isInWater = entity.isInWater();
        state.hasRedOverlay = entity.hurtTime > 0;
    }

    /** Turns the pose to the body's facing; subclasses add their own tilts. */
    protected void setupRotations(S state, PoseStack pose, float bodyRot, float entityScale) {
        pose.rotateDegrees(com.mojang.math.Axis.YP, 180.0F - bodyRot);
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        setupRotations(state, pose, state.bodyRot, state.scale);
        // Only the layers are submitted here, while Minecraft also scales and flips the pose and
        // submits the model itself with its texture and overlay.
        model.setupAnim(state);
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        pose.popPose();
    }
}
