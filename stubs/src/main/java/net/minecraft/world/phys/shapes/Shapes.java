// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * No check that each minimum is at most its maximum; Minecraft's Shapes.box throws
     * IllegalArgumentException for reversed bounds.
     */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** The union of shapes. */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        // Only concatenates the box lists, so overlaps and duplicates stay; Minecraft joins the
        // shapes into one voxel shape, whose toAabbs gives merged boxes.
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) boxes.addAll(other.toAabbs());
        return new VoxelShape(boxes);
    }

    /**
     * How far {@code box} may move along {@code axis}, up to {@code desired} (signed), before it
     * runs into any of the shapes it overlaps across the other two axes.
     */
    public static double collide(net.minecraft.core.Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double desired) {
        final double eps = 1.0E-7;
        for (VoxelShape shape : shapes) {
            for (AABB b : shape.toAabbs()) {
                boolean across = true;
                for (net.minecraft.core.Direction.Axis other : net.minecraft.core.Direction.Axis.values()) {
                    if (other == axis) continue;
                    if (max(b, other) - eps <= min(box, other) || min(b, other) + eps >= max(box, other)) across = false;
                }
                if (!across) continue;
                if (desired > 0 && min(b, axis) >= max(box, axis) - eps) {
                    desired = Math.min(desired, min(b, axis) - max(box, axis));
                } else if (desired < 0 && max(b, axis) <= min(box, axis) + eps) {
                    desired = Math.max(desired, max(b, axis) - min(box, axis));
                }
            }
        }
        return Math.abs(desired) < eps ? 0.0 : desired;
    }

    private static double min(AABB box, net.minecraft.core.Direction.Axis axis) {
        return axis.choose(box.minX, box.minY, box.minZ);
    }

    private static double max(AABB box, net.minecraft.core.Direction.Axis axis) {
        return axis.choose(box.maxX, box.maxY, box.maxZ);
    }

    /**
     * The shape as given for NORTH, turned about the block's vertical centre line for each other
     * horizontal side.
     */
    public static java.util.Map<net.minecraft.core.Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
        java.util.Map<net.minecraft.core.Direction, VoxelShape> out = new java.util.EnumMap<>(net.minecraft.core.Direction.class);
        VoxelShape shape = north;
        net.minecraft.core.Direction side = net.minecraft.core.Direction.NORTH;
        for (int i = 0; i < 4; i++) {
            out.put(side, shape);
            List<AABB> turned = new ArrayList<>();
            // A quarter turn clockwise seen from above: (x, z) -> (1 - z, x).
            for (AABB b : shape.toAabbs()) turned.add(new AABB(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX));
            shape = new VoxelShape(turned);
            side = side.getClockWise();
        }
        return out;
    }
}
