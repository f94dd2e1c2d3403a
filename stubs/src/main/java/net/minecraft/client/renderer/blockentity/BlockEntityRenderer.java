// Stand-in for Minecraft's (NeoForge-patched) net.minecraft.client.renderer.blockentity.BlockEntityRenderer
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Draws a kind of block entity: takes a render state from it each frame, then submits what to draw. */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    S createRenderState();

    /** Fills the state's common part from the block entity. */
    default void extractRenderState(T entity, S state, float partialTicks, Vec3 camera,
                                    ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        state.blockPos = entity.getBlockPos();
        state.blockState = entity.getBlockState();
        state.blockEntityType = entity.getType();
        // No light is read here, while Minecraft also stores the block's packed light in the
        // state.
        state.breakProgress = breakProgress;
    }

    void submit(S state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera);

    /** The box that must be in view for the renderer to run: the block's own. */
    default AABB getRenderBoundingBox(T entity) {
        return new AABB(entity.getBlockPos());
    }
}
