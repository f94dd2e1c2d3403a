package com.melnevex.tech.water.client;

import com.melnevex.tech.travel.client.TravelRopes;
import com.melnevex.tech.water.SiphonEndBlockEntity;
import com.melnevex.tech.water.SiphonRules;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The hose between two siphon ends, drawn as an arch from the first end of a linked pair to its partner.
 */
public final class SiphonHoseRenderer implements BlockEntityRenderer<SiphonEndBlockEntity, SiphonHoseRenderer.State> {
	/** Segments the hose is drawn in. */
	private static final int PIECES = 12;

	public SiphonHoseRenderer(BlockEntityRendererProvider.Context context) {
	}

	public static final class State extends BlockEntityRenderState {
		/** Points along the hose, relative to the drawing end; null when nothing is drawn. */
		public Vec3 @Nullable [] points;
		public int[] light = new int[PIECES];
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	/** Only the first end of a linked pair draws the hose. */
	@Override
	public void extractRenderState(SiphonEndBlockEntity end, State state, float partialTicks, Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
		BlockEntityRenderer.super.extractRenderState(end, state, partialTicks, camera, breakProgress);
		BlockPos offset = end.partnerOffset();
		// the second end, an unlinked end or one without a level draws nothing
		if (!end.first() || offset == null || end.getLevel() == null) {
			state.points = null;
			return;
		}
		Vec3 origin = Vec3.atLowerCornerOf(end.getBlockPos());
		// The hose runs between tie points, not block corners; the partner's tie point is taken to
		// be the same offset from the partner as this end's is from its block.
		Vec3 from = SiphonEndBlockEntity.tie(end.getBlockPos());
		Vec3 to = from.add(Vec3.atLowerCornerOf(offset));
		Vec3[] points = new Vec3[PIECES + 1];
		for (int i = 0; i <= PIECES; i++) {
			double t = (double) i / PIECES;
			Vec3 flat = from.lerp(to, t);
			// Only the height follows the arch; x and z run straight between the ends.
			points[i] = new Vec3(flat.x, SiphonRules.arch(from.y, to.y, t), flat.z);
		}
		// sample the light along the hose while the points are still world coordinates
		for (int i = 0; i < PIECES; i++) {
			// Light is sampled once per segment, so light has PIECES entries while points has
			// PIECES + 1.
			state.light[i] = TravelRopes.light(end.getLevel(), points[i], points[i + 1], 1)[0];
		}
		for (int i = 0; i <= PIECES; i++) {
			// Points are made relative to this end's lower corner because the pose is already
			// translated to the block.
			points[i] = points[i].subtract(origin); // the tube is drawn in the end's own block frame
		}
		state.points = points;
	}

	/** Draws one tube per segment of the arch. */
	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
		Vec3[] points = state.points;
		if (points == null) {
			return;
		}
		// The geometry lambda runs later, so it takes its own copy of the light values instead of
		// reading the shared render state array.
		int[] light = state.light.clone();
		nodes.submitCustomGeometry(pose, RenderTypes.entityCutout(TravelRopes.HOSE), (p, buf) -> {
			for (int i = 0; i < PIECES; i++) {
				TravelRopes.tube(p, buf, points[i], points[i + 1], 0.06f, new int[]{light[i]});
			}
		});
	}

	/**
	 * Drawn even when this end is off screen, since the hose may reach into view.
	 */
	public boolean shouldRenderOffScreen() {
		return true;
	}

	public int getViewDistance() {
		return 96;
	}

	/**
	 * Covers both ends, so the hose is not culled along with this end's block.
	 */
	@Override
	public AABB getRenderBoundingBox(SiphonEndBlockEntity end) {
		BlockPos offset = end.partnerOffset();
		AABB self = new AABB(end.getBlockPos());
		// Raised by 1.5 blocks up and down so the arch is not culled when it bends beyond both
		// ends.
		return offset == null ? self : self.minmax(new AABB(end.getBlockPos().offset(offset))).inflate(0.0, 1.5, 0.0); // room for the arch
	}
}
