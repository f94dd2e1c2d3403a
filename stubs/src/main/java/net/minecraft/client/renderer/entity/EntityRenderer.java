// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/** Reads an entity into a render state and submits it; drawing is a no-op in the stand-in. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;
    /** The dispatcher the renderer draws for: the client's own. */
    protected final EntityRenderDispatcher entityRenderDispatcher;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        // The dispatcher's own plain renderers are made while the client itself is being made: none yet.
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // The dispatcher is taken from the client here, not from the context as Minecraft does.
        this.entityRenderDispatcher = minecraft == null ? null : minecraft.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    /** A render state filled for this frame. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isInvisible = entity.isInvisible();
        state.isDiscrete = entity.isDiscrete();
        // Only position, age, size, eye height, visibility and shadow are read here, while
        // Minecraft also fills the entity type, light, name tag and camera distance.
        state.shadowRadius = shadowRadius;
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /** The box that must be in view for the entity to be drawn. */
    protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return entity.getBoundingBoxForCulling();
    }
}
