/*
 * Works out how much of a box already lies through a doorway and where that part appears on the
 * far side. The box's corners that lie behind the source plane, plus the points where its edges
 * cross the plane, bound that part. When those points miss the aperture's unit square, the result
 * is empty; otherwise they are mapped through the frame transform and boxed again.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;

/** The part of a body that already reaches through a doorway, and where that part is on the far side. */
final class CrossingStraddle {
    private CrossingStraddle() {
    }

    /**
     * The far-side box of the part of {@code box} behind the source plane, when the box reaches
     * through the source's aperture; empty when it does not.
     */
    static Optional<AABB> destinationSlice(PortalFrame source, PortalFrame target, AABB box) {
        double[] xs = {box.minX, box.maxX};
        double[] ys = {box.minY, box.maxY};
        double[] zs = {box.minZ, box.maxZ};
        Vec3d[] corners = new Vec3d[8];
        double[] depth = new double[8];
        // Because z varies fastest, a corner's index is x·4 + y·2 + z, so each axis owns one bit.
        int i = 0;
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    corners[i] = new Vec3d(x, y, z);
                    // A negative signed distance marks a corner behind the source plane, the side
                    // carried through.
                    depth[i] = source.signedDistance(corners[i]);
                    i++;
                }
            }
        }
        List<Vec3d> behind = new ArrayList<>();
        for (int a = 0; a < 8; a++) {
            if (depth[a] < 0) behind.add(corners[a]);
            // The box's edges join corners that differ in one bit; where an edge crosses the plane,
            // the crossing point bounds the slice too.
            for (int bit = 1; bit < 8; bit <<= 1) {
                // OR only sets bits, so each edge is visited once, from its lower corner; when the
                // bit is already set, b equals a and the pair is skipped.
                int b = a | bit;
                if (b == a || (depth[a] < 0) == (depth[b] < 0)) continue;
                // The two depths have opposite signs, so the denominator is never zero: depths 2
                // and -1 give t = 2/3, the point where depth reaches 0.
                double t = depth[a] / (depth[a] - depth[b]);
                behind.add(corners[a].add(corners[b].subtract(corners[a]).scale(t)));
            }
        }
        if (behind.isEmpty()) {
            // No corner lies behind the plane, so nothing has reached through.
            return Optional.empty();
        }
        // Only a body that reaches through the opening straddles it; one beside the frame does not.
        double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
        for (Vec3d p : behind) {
            Vec3d local = source.localOf(p);
            minU = Math.min(minU, local.x());
            maxU = Math.max(maxU, local.x());
            minV = Math.min(minV, local.y());
            maxV = Math.max(maxV, local.y());
        }
        // The aperture spans local 0 to 1 on both axes, and touching an edge still counts as
        // reaching through.
        if (maxU < 0 || minU > 1 || maxV < 0 || minV > 1) {
            return Optional.empty();
        }
        // The mapped points are boxed again, because turning a box through the transform does not
        // keep it axis-aligned.
        PortalTransform transform = PortalTransform.between(source, target);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Vec3d p : behind) {
            Vec3d m = transform.mapPosition(p);
            minX = Math.min(minX, m.x());
            minY = Math.min(minY, m.y());
            minZ = Math.min(minZ, m.z());
            maxX = Math.max(maxX, m.x());
            maxY = Math.max(maxY, m.y());
            maxZ = Math.max(maxZ, m.z());
        }
        return Optional.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }
}
