/*
 * Draws a vessel in the renderer's two stages: extractRenderState copies the interpolated pose
 * and, for each hull block whose render shape is a model, a resolved model state, its local
 * position and one packed light value into State; submit then replays them under that pose. Blocks
 * sit at their integer local positions, so the whole grid turns as one. State's lists grow as
 * needed and are reused between frames.
 */
package com.melnevex.tech.vessel.client;

import com.melnevex.tech.vessel.VesselEntity;
import com.melnevex.tech.vessel.VesselPose;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Draws the hull: every block model is submitted in the hull's own grid, and the whole grid is then posed
 * with the vessel's transform. Each block gets one light value, sampled at its centre in the world.
 */
public final class VesselRenderer extends EntityRenderer<VesselEntity, VesselRenderer.State> {

    /**
     * One display context serves every model update.
     */
    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();

    private final BlockModelResolver models;

    public VesselRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.models = context.getBlockModelResolver();
        // Zero radius means no entity shadow is drawn under the hull.
        this.shadowRadius = 0;
    }

    /** Parallel lists, index-matched, reused across frames. */
    public static final class State extends EntityRenderState {
        final List<BlockModelRenderState> blocks = new ArrayList<>();
        final List<BlockPos> at = new ArrayList<>();
        int[] light = new int[0];
        Quaternionf rotation = new Quaternionf();
        Vec3 pivot = Vec3.ZERO;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(VesselEntity vessel, float partial) {
        // Culling tests the vessel's own culling box instead of the renderer's default.
        return vessel.getBoundingBoxForCulling();
    }

    @Override
    public void extractRenderState(VesselEntity vessel, State state, float partial) {
        super.extractRenderState(vessel, state, partial);

        // The pose is interpolated by partial and turned into a float quaternion for the pose
        // stack.
        VesselPose pose = vessel.renderPose(partial);
        state.rotation = new Quaternionf((float) pose.rotation().x(), (float) pose.rotation().y(),
                (float) pose.rotation().z(), (float) pose.rotation().w());
        state.pivot = pose.pivot();

        // n counts every hull block and bounds the drawn ones, since non-model blocks are skipped;
        // blocks only grows, and stale entries past at.size() are never read.
        int n = vessel.shape().size();
        while (state.blocks.size() < n) {
            state.blocks.add(new BlockModelRenderState());
        }
        state.at.clear();
        if (state.light.length < n) {
            // The array is reallocated only when too small; each used index is overwritten below.
            state.light = new int[n];
        }

        Level level = vessel.level();
        // The one-element array lets the lambda advance the counter; k moves only for model
        // blocks, keeping blocks, at and light index-matched.
        final int[] i = {0};
        vessel.shape().forEach((local, block) -> {
            if (block.getRenderShape() != RenderShape.MODEL) {
                return;
            }
            int k = i[0]++;
            models.update(state.blocks.get(k), block, CONTEXT);
            // Stored via immutable() so the kept position does not depend on the object forEach
            // passes in.
            state.at.add(local.immutable());
            BlockPos world = BlockPos.containing(pose.toWorld(Vec3.atCenterOf(local)));
            // Block light is the larger of the block's own emission and the world's block light at
            // its centre, sky light is taken as is; an emission of 14 in a spot lit at 3 gives 14.
            state.light[k] = LightCoordsUtil.pack(
                    Math.max(block.getLightEmission(), level.getBrightness(LightLayer.BLOCK, world)),
                    level.getBrightness(LightLayer.SKY, world));
        });
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        super.submit(state, pose, nodes, camera);

        pose.pushPose();
        pose.rotate(state.rotation);
        // Rotate then translate maps a local point p to rotation times (p minus pivot) from the
        // entity origin; with pivot (2, 0, 2) and no rotation, local (2, 0, 2) lands on the entity
        // position.
        pose.translate(-state.pivot.x, -state.pivot.y, -state.pivot.z);
        for (int k = 0; k < state.at.size(); k++) {
            BlockPos p = state.at.get(k);
            pose.pushPose();
            pose.translate(p.getX(), p.getY(), p.getZ());
            // Each model is drawn in its unit cell with its own sampled light and no overlay.
            state.blocks.get(k).submit(pose, nodes, state.light[k], OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        pose.popPose();
    }
}
