/*
 * Draws the lift car entity in two phases. extractRenderState copies the car's kind, resolves the
 * part block models into the three slots of LiftCarRenderState, and samples one light value per
 * block of visible rope. submit then places those models as tiles around the entity and adds the
 * rope as custom geometry, one lit segment per sampled value. getBoundingBoxForCulling stretches
 * the cull box up to the head, so the rope can still be drawn when the car itself is off screen.
 */
package com.melnevex.tech.client;

import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.travel.lift.LiftCar;
import com.melnevex.tech.travel.lift.LiftCarPartBlock;
import com.melnevex.tech.travel.lift.LiftContent;
import com.melnevex.tech.travel.lift.LiftKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;

/**
 * Draws the lift car from the lift part block models; the cage's walls are the rail model,
 * rotated to each side.
 *
 * <p>The rope or cable runs from the top of the car up to the head, clipped to a band of
 * {@link #ROPE_REACH} blocks above and below the camera.
 */
public final class LiftCarRenderer extends EntityRenderer<LiftCar, LiftCarRenderState> {

    private static final Identifier ROPE = Identifier.fromNamespaceAndPath(
            MelneVexTech.MOD_ID, "textures/entity/lift_rope.png");
    private static final Identifier CABLE = Identifier.fromNamespaceAndPath(
            MelneVexTech.MOD_ID, "textures/entity/lift_cable.png");
    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();

    /** How far above and below the camera the rope is drawn. */
    private static final int ROPE_REACH = 64;

    /**
     * Resolves block states into the reusable model slots of the render state, each frame.
     */
    private final BlockModelResolver models;

    public LiftCarRenderer(EntityRendererProvider.Context context) {
        super(context);
        models = context.getBlockModelResolver();
        // A zero shadow radius turns off the round entity shadow under the car.
        shadowRadius = 0.0f;
    }

    @Override
    public LiftCarRenderState createRenderState() {
        return new LiftCarRenderState();
    }

    /** Covers the car and the rope up to the head, so the rope isn't culled with the car out of view. */
    @Override
    protected AABB getBoundingBoxForCulling(LiftCar car, float partialTicks) {
        // The box is centred on the entity in x and z and starts at its feet. If the head lies
        // below the car top, the box stays car-sized.
        double half = car.kind().width() / 2.0;
        double x = car.getX(), y = car.getY(), z = car.getZ();
        return new AABB(x - half, y, z - half, x + half, Math.max(y + car.kind().height(),
                car.head().getY()), z + half);
    }

    @Override
    public void extractRenderState(LiftCar car, LiftCarRenderState state, float partialTicks) {
        super.extractRenderState(car, state, partialTicks);

        LiftKind kind = car.kind();
        state.kind = kind;
        // Kinds without hands are drawn with the cable texture and a 0.045 half-width; the rest
        // use rope at 0.035.
        state.cable = !kind.hands;

        // Resolve the part block models for this kind of car.
        LiftCarPartBlock parts = LiftContent.CAR_PART.get();
        switch (kind) {
            case PLATFORM -> {
                models.update(state.base, parts.part(LiftCarPartBlock.Part.PLATFORM), CONTEXT);
                models.update(state.upper, parts.part(LiftCarPartBlock.Part.PLATFORM_BAIL), CONTEXT);
            }
            case CAGE -> {
                models.update(state.base, parts.part(LiftCarPartBlock.Part.CAGE_FLOOR), CONTEXT);
                models.update(state.upper, parts.part(LiftCarPartBlock.Part.CAGE_RAIL), CONTEXT);
                models.update(state.top, parts.part(LiftCarPartBlock.Part.CAGE_CROSSHEAD), CONTEXT);
            }
            case SKIP -> models.update(state.base, parts.part(LiftCarPartBlock.Part.SKIP), CONTEXT);
            // For any other kind the slots are left as they were, and submit draws nothing for
            // that kind either.
            default -> { }
        }

        // Rope span, clipped to a band around the camera, with light sampled once per block.
        double reachable = car.head().getY() - state.y;
        // With no camera yet, the camera is taken to be at the car itself, which gives a rope from
        // the car top up to 64 blocks above the feet.
        double camera = entityRenderDispatcher.camera == null
                ? state.y
                : entityRenderDispatcher.camera.position().y;
        // Taking the floor keeps from a whole number of blocks above the car top, so segment edges
        // do not slide as the camera moves. For example, with a height of 2, feet at y=10, the
        // head at 150 and the camera at 100: floor(100−10−64−2)=24, so from=26 and to=min(140,
        // 154)=140.
        double upper = kind.height() + Math.max(0.0, Math.floor(camera - state.y - ROPE_REACH - kind.height()));
        double from = upper;
        double to = Math.min(reachable, camera - state.y + ROPE_REACH);
        state.ropeFrom = from;
        state.ropeTo = to;
        // In that example ceil(140−26) gives 114 segments. If to ≤ from there are none, and submit
        // skips the rope.
        int blocks = to > from ? (int) Math.ceil(to - from) : 0;
        // The array is reused across frames while the segment count stays the same, and replaced
        // only when it changes.
        if (state.ropeLight.length != blocks) {
            state.ropeLight = new int[blocks];
        }
        Level level = car.level();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < blocks; i++) {
            // Each sample is taken at the middle of its segment; setting with doubles lands on the
            // block containing that point.
            at.set(state.x, state.y + from + i + 0.5, state.z);
            state.ropeLight[i] = LightCoordsUtil.pack(
                    level.getBrightness(LightLayer.BLOCK, at),
                    level.getBrightness(LightLayer.SKY, at));
        }
    }

    @Override
    public void submit(LiftCarRenderState state, PoseStack pose, SubmitNodeCollector nodes,
            CameraRenderState camera) {
        super.submit(state, pose, nodes, camera);

        // Block models span 0..1, so a -0.5 shift centres a tile on the entity.
        switch (state.kind) {
            case PLATFORM -> {
                piece(pose, nodes, state.base, state, -0.5, 0.0, -0.5, 0.0f);
                piece(pose, nodes, state.upper, state, -0.5, 1.0, -0.5, 0.0f);
            }
            case CAGE -> {
                // The cage is a 3×3 grid of floor tiles. A corner tile matches two edge tests, so
                // it gets two rails, one for each outer face. The centre tile gets only the floor.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        piece(pose, nodes, state.base, state, dx - 0.5, 0.0, dz - 0.5, 0.0f);
                        // Edge tiles get the rail model, turned to their side of the cage.
                        if (dz == -1) {
                            piece(pose, nodes, state.upper, state, dx - 0.5, 0.0, dz - 0.5, 0.0f);
                        }
                        if (dz == 1) {
                            piece(pose, nodes, state.upper, state, dx - 0.5, 0.0, dz - 0.5, 180.0f);
                        }
                        if (dx == 1) {
                            piece(pose, nodes, state.upper, state, dx - 0.5, 0.0, dz - 0.5, -90.0f);
                        }
                        if (dx == -1) {
                            piece(pose, nodes, state.upper, state, dx - 0.5, 0.0, dz - 0.5, 90.0f);
                        }
                    }
                }
                // A single crosshead tile sits centred two blocks up.
                piece(pose, nodes, state.top, state, -0.5, 2.0, -0.5, 0.0f);
            }
            case SKIP -> piece(pose, nodes, state.base, state, -0.5, 0.0, -0.5, 0.0f);
            default -> { }
        }

        // The whole car shares state.lightCoords, while the rope carries its own light per
        // segment.
        if (state.ropeTo > state.ropeFrom) {
            float half = state.cable ? 0.045f : 0.035f;
            nodes.submitCustomGeometry(pose,
                    RenderTypes.entityCutout(state.cable ? CABLE : ROPE),
                    (p, buf) -> rope(p, buf, state, half));
        }
    }

    /** One model part, moved into place and optionally turned about its block's centre. */
    private static void piece(PoseStack pose, SubmitNodeCollector nodes, BlockModelRenderState model,
            LiftCarRenderState state, double x, double y, double z, float turn) {
        // The push and pop keep each piece's shift and turn from carrying over to the next piece.
        pose.pushPose();
        pose.translate(x, y, z);
        if (turn != 0.0f) {
            // Moving to the block's centre before rotating, then back, turns the model in place
            // rather than swinging it around the tile's corner.
            pose.translate(0.5, 0.0, 0.5);
            pose.rotateDegrees(Axis.YP, turn);
            pose.translate(-0.5, 0.0, -0.5);
        }
        model.submit(pose, nodes, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        pose.popPose();
    }

    /** A four-sided hollow tube, one segment at a time so each can be lit where it hangs. */
    private static void rope(PoseStack.Pose pose, VertexConsumer buf, LiftCarRenderState state, float h) {
        for (int i = 0; i < state.ropeLight.length; i++) {
            float y0 = (float) (state.ropeFrom + i);
            // The last segment is cut at ropeTo. v is then below 1, so that segment shows only
            // part of the texture instead of stretching all of it.
            float y1 = (float) Math.min(state.ropeTo, state.ropeFrom + i + 1.0);
            float v = y1 - y0;
            int light = state.ropeLight[i];
            // north, east, south, west faces
            face(pose, buf, -h, -h, h, -h, y0, y1, v, light, 0.0f, -1.0f);
            face(pose, buf, h, -h, h, h, y0, y1, v, light, 1.0f, 0.0f);
            face(pose, buf, h, h, -h, h, y0, y1, v, light, 0.0f, 1.0f);
            face(pose, buf, -h, h, -h, -h, y0, y1, v, light, -1.0f, 0.0f);
        }
    }

    private static void face(PoseStack.Pose pose, VertexConsumer buf, float ax, float az, float bx,
            float bz, float y0, float y1, float v, int light, float nx, float nz) {
        // The vertices go bottom-left, bottom-right, top-right, top-left. u runs 0 to 1 across the
        // face, and v runs from the segment's length at the bottom to 0 at the top.
        vertex(pose, buf, ax, y0, az, 0.0f, v, light, nx, nz);
        vertex(pose, buf, bx, y0, bz, 1.0f, v, light, nx, nz);
        vertex(pose, buf, bx, y1, bz, 1.0f, 0.0f, light, nx, nz);
        vertex(pose, buf, ax, y1, az, 0.0f, 0.0f, light, nx, nz);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, float x, float y, float z,
            float u, float v, int light, float nx, float nz) {
        // The colour is opaque white, so the texture shows unchanged. The normal is flat in y,
        // because every face is vertical.
        buf.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, 0.0f, nz);
    }
}
