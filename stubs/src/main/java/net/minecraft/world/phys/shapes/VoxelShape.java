// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** A block's shape: boxes in block-local coordinates 0..1. */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The shape moved by whole or part blocks. */
    public VoxelShape move(double dx, double dy, double dz) {
        java.util.List<AABB> moved = new java.util.ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    /**
     * Where the segment from {@code from} to {@code to} first meets the shape standing at
     * {@code pos} (the shape's own coordinates are block-local); null when it misses.
     */
    public net.minecraft.world.phys.@org.jspecify.annotations.Nullable BlockHitResult clip(
            net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.core.BlockPos pos) {
        // There is no guard for a very short segment and no special case for one that starts
        // inside the shape, so face picks the face nearest the hit. Minecraft returns null for a
        // near-zero segment. For an inside start, it reports the point 0.001 of the way along,
        // with the face opposite the direction of travel.
        net.minecraft.world.phys.Vec3 best = null;
        AABB bestBox = null;
        for (AABB box : boxes) {
            AABB at = box.move(pos);
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = at.clip(from, to);
            if (hit.isPresent() && (best == null || hit.get().distanceToSqr(from) < best.distanceToSqr(from))) {
                best = hit.get();
                bestBox = at;
            }
        }
        if (best == null) return null;
        return new net.minecraft.world.phys.BlockHitResult(best, face(bestBox, best, from), pos, bestBox.contains(from));
    }

    /**
     * The face of the box the line from {@code from} entered by at {@code at}: of the faces turned towards the line,
     * the one whose plane it crosses last; from inside the box, the face nearest the point.
     */
    private static net.minecraft.core.Direction face(AABB box, net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 from) {
        double[] gaps = {at.x - box.minX, box.maxX - at.x, at.y - box.minY, box.maxY - at.y, at.z - box.minZ, box.maxZ - at.z};
        double[] along = {at.x - from.x, from.x - at.x, at.y - from.y, from.y - at.y, at.z - from.z, from.z - at.z};
        double[] planes = {box.minX - from.x, from.x - box.maxX, box.minY - from.y, from.y - box.maxY, box.minZ - from.z, from.z - box.maxZ};
        net.minecraft.core.Direction[] faces = {net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST,
                net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.UP,
                net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH};
        int best = -1;
        for (int i = 0; i < 6; i++) {
            if (along[i] > 0 && planes[i] >= 0 && (best < 0 || planes[i] / along[i] > planes[best] / along[best])) best = i;
        }
        if (best >= 0) return faces[best];
        best = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[best])) best = i;
        return faces[best];
    }

    /** The far edge of the shape along an axis; negative infinity for an empty shape. */
    public double max(net.minecraft.core.Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, axis.choose(box.maxX, box.maxY, box.maxZ));
        return max;
    }
}
