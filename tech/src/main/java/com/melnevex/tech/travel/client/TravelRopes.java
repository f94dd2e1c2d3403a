/*
 * Client-side helpers for drawing ropes and hoses as square tubes. light() samples packed light at
 * evenly spaced points between two ends. tube() then splits the tube into one segment per sample
 * and gives each segment its own light value. The caller must pass the same two ends to both
 * calls, and the light array's length sets how many segments are drawn.
 */
package com.melnevex.tech.travel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Shared drawing for the ropes and hoses strung between travel and water blocks: a four-sided
 * tube between two points, lit where it hangs.
 */
public final class TravelRopes {
    /** The siphon hose texture. */
    public static final Identifier HOSE = Identifier.fromNamespaceAndPath(
            "melnevex_tech", "textures/entity/siphon_hose.png");

    /**
     * Only static helpers, so the class has no instances.
     */
    private TravelRopes() {
    }

    /**
     * Packed light at {@code samples} points spread evenly along the segment from {@code a} to
     * {@code b}, each taken at the middle of its share of the segment.
     */
    public static int[] light(Level level, Vec3 a, Vec3 b, int samples) {
        // Zero samples gives an empty array, and tube() then draws nothing.
        int[] out = new int[samples];
        for (int i = 0; i < samples; i++) {
            // Each sample sits at the middle of its share of the segment. With 4 samples the
            // fractions are 0.125, 0.375, 0.625 and 0.875 of the way from a to b.
            BlockPos at = BlockPos.containing(a.lerp(b, (i + 0.5) / samples));
            // Block light and sky light are read at the containing block and packed into one int,
            // as the vertex light expects.
            out[i] = LightCoordsUtil.pack(
                    level.getBrightness(LightLayer.BLOCK, at),
                    level.getBrightness(LightLayer.SKY, at));
        }
        return out;
    }

    /**
     * A square tube of half-width {@code half} from {@code a} to {@code b}, split into as many
     * lengths as {@code light} has values, each lit with its own value. The texture tiles once per
     * block of length.
     */
    public static void tube(PoseStack.Pose pose, VertexConsumer buf, Vec3 a, Vec3 b, float half, int[] light) {
        // The tube runs from a along this vector, whose length is the tube's length in blocks.
        Vec3 along = b.subtract(a);
        double length = along.length();
        // A tube of near-zero length, or with no light values, is skipped rather than dividing by
        // zero.
        if (length < 1.0E-6 || light.length == 0) {
            return;
        }
        // dir is the unit direction along the tube.
        Vec3 dir = along.scale(1.0 / length);
        // Any vector not parallel to the tube gives the first side; vertical tubes use x instead of y.
        Vec3 helper = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // side and up are unit vectors at right angles to each other and to the tube, so they form
        // the tube's cross-section axes.
        Vec3 side = cross(dir, helper).normalize();
        Vec3 up = cross(side, dir).normalize();
        // The four corners go round the square in order: side+up, side-up, -side-up, then
        // -side+up, each scaled to the half-width.
        Vec3[] corners = {
                side.add(up).scale(half), side.subtract(up).scale(half),
                side.scale(-1).subtract(up).scale(half), side.scale(-1).add(up).scale(half)};
        // Face f runs from corner f to corner f+1. For example, face 0 joins the two +side
        // corners, so its normal is side.
        Vec3[] normals = {side, up.scale(-1), side.scale(-1), up};
        // One segment is drawn per light value.
        int pieces = light.length;
        for (int i = 0; i < pieces; i++) {
            Vec3 from = a.lerp(b, (double) i / pieces);
            Vec3 to = a.lerp(b, (double) (i + 1) / pieces);
            // v is set to the segment's length in blocks, so the texture repeats once per block.
            // For a tube 3 blocks long in 4 segments, each segment runs v from 0.75 to 0.
            float v = (float) (length / pieces);
            for (int f = 0; f < 4; f++) {
                Vec3 c0 = corners[f];
                Vec3 c1 = corners[(f + 1) % 4];
                Vec3 n = normals[f];
                // Each face emits one quad of four vertices, in this order: start of corner f,
                // start of corner f+1, end of corner f+1, end of corner f.
                vertex(pose, buf, from.add(c0), 0.0f, v, light[i], n);
                vertex(pose, buf, from.add(c1), 1.0f, v, light[i], n);
                vertex(pose, buf, to.add(c1), 1.0f, 0.0f, light[i], n);
                vertex(pose, buf, to.add(c0), 0.0f, 0.0f, light[i], n);
            }
        }
    }

    private static Vec3 cross(Vec3 a, Vec3 b) {
        // This is the standard cross product, a × b, worked out by hand.
        return new Vec3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /**
     * Vertices are white and opaque, with no overlay, so the texture shows unchanged apart from
     * lighting. The normal is transformed by the pose.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v, int light, Vec3 n) {
        buf.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
