/*
 * Builds doorway frames from block coordinates and tests two frames for overlap. An upright
 * doorway is placed around a centre block; a flat one is fitted over a region one block thick.
 * Both builders choose right so that right × up equals the requested normal, which puts the
 * frame's front on the asked-for side. Overlap compares axis-aligned boxes.
 */
package com.melnevex.portals.portal;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Builds frames from block positions and compares them. */
public final class PortalFrames {
	private static final Vec3d UP = new Vec3d(0, 1, 0);

	private PortalFrames() {
	}

	/**
	 * An upright doorway standing on {@code bottomCenter}, its front facing {@code facing}. The plane
	 * runs through the middle of that block; the opening covers {@code width} block columns around it
	 * (for an even width the extra column lies on the negative side of the frame's width axis) and
	 * {@code height} blocks up from its floor.
	 */
	public static PortalFrame uprightAt(BlockPos bottomCenter, Direction facing, double width, double height) {
		if (!facing.getAxis().isHorizontal()) {
			throw new IllegalArgumentException("an upright doorway must face north, south, east or west");
		}
		Vec3d normal = new Vec3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
		Vec3d right = UP.cross(normal);
		Vec3d blockCentre = new Vec3d(bottomCenter.getX() + 0.5, bottomCenter.getY(), bottomCenter.getZ() + 0.5);
		// Facing south gives right (1, 0, 0). Block (10, 64, 20) with width 3 then puts the origin
		// at x 10.5 - 1.5 = 9, so the opening covers block columns 9, 10 and 11. Width 2 also
		// starts at 9 and covers columns 9 and 10.
		Vec3d origin = blockCentre.add(right.scale(-Math.floor(width / 2.0) - 0.5));
		return PortalFrame.of(origin, right, UP, width, height);
	}

	/**
	 * A doorway filling a flat region of block cells from {@code min} to {@code max} inclusive, facing
	 * {@code normal}, which must be one of the six axis directions along which the region is one block
	 * thick. The plane runs through the middle of that layer. Empty when the region is not flat along
	 * the normal.
	 */
	public static Optional<PortalFrame> fromRegion(Vec3d min, Vec3d max, Vec3d normal) {
		Vec3d n = normal.normalize();
		Vec3d lo = new Vec3d(Math.min(min.x(), max.x()), Math.min(min.y(), max.y()), Math.min(min.z(), max.z()));
		// The + 1 turns inclusive cell coordinates into the far faces, so size counts blocks along
		// each axis.
		Vec3d hi = new Vec3d(Math.max(min.x(), max.x()) + 1, Math.max(min.y(), max.y()) + 1, Math.max(min.z(), max.z()) + 1);
		Vec3d size = hi.subtract(lo);
		// A normal not within a small tolerance of a world axis gives -1, and with it an empty
		// result.
		int axis = Math.abs(n.x()) > 0.999 ? 0 : Math.abs(n.y()) > 0.999 ? 1 : Math.abs(n.z()) > 0.999 ? 2 : -1;
		if (axis < 0 || component(size, axis) != 1) {
			return Optional.empty();
		}
		// The height axis is world up for walls; a floor or ceiling doorway stands its height along Z.
		Vec3d up = axis == 1 ? new Vec3d(0, 0, -n.y()) : UP;
		Vec3d right = up.cross(n);
		double width = Math.abs(size.dot(right));
		double height = Math.abs(size.dot(up));
		if (!(width > 0) || !(height > 0)) {
			return Optional.empty();
		}
		Vec3d centre = lo.add(size.scale(0.5));
		// Example: cells (0, 64, 5) to (2, 66, 5) facing (0, 0, 1) give size (3, 3, 1), centre
		// (1.5, 65.5, 5.5) and origin (0, 64, 5.5), the middle of the layer.
		Vec3d origin = centre.subtract(right.scale(width / 2)).subtract(up.scale(height / 2));
		return Optional.of(PortalFrame.of(origin, right, up, width, height));
	}

	/**
	 * Whether two doorways take up some of the same space: their rectangles, each thickened by half
	 * a block either side of its plane, intersect.
	 */
	public static boolean overlapping(PortalFrame a, PortalFrame b) {
		double[] boxA = box(a);
		double[] boxB = box(b);
		final double eps = 1.0E-6;
		for (int i = 0; i < 3; i++) {
			// The epsilon makes boxes that only touch, such as doorways sharing an edge, count as
			// separate.
			if (boxA[i + 3] <= boxB[i] + eps || boxB[i + 3] <= boxA[i] + eps) {
				return false;
			}
		}
		return true;
	}

	private static double[] box(PortalFrame frame) {
		// The box starts inverted, with minima at the largest double and maxima at the most
		// negative one, so the first point sets both; slots 0 to 2 hold minima and 3 to 5 maxima.
		double[] out = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
			-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (Vec3d corner : frame.corners()) {
			for (int side = -1; side <= 1; side += 2) {
				Vec3d p = corner.add(frame.normal().scale(0.5 * side));
				for (int i = 0; i < 3; i++) {
					out[i] = Math.min(out[i], component(p, i));
					out[i + 3] = Math.max(out[i + 3], component(p, i));
				}
			}
		}
		return out;
	}

	private static double component(Vec3d v, int axis) {
		return axis == 0 ? v.x() : axis == 1 ? v.y() : v.z();
	}
}
