/*
 * Describes a doorway rectangle as a corner, two axes and a size, and converts between world
 * points and local aperture coordinates. The normal is worked out from the axes on each call
 * rather than stored. Frames made through of or the codec have unit axes; the canonical
 * constructor takes the axes as given.
 */
package com.melnevex.portals.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * The flat rectangle of a doorway: a bottom-left corner, the unit axes along its width
 * ({@code right}) and its height ({@code up}), and its size in blocks. The front of the doorway is
 * the side its {@link #normal()} points to; a traveller crosses by going from the front to behind.
 *
 * <p>Local coordinates: x and y are the position across the aperture, normalised to 0..1 of the
 * width and the height; z is the signed distance from the plane, positive in front.</p>
 */
public record PortalFrame(Vec3d origin, Vec3d right, Vec3d up, double width, double height) {
	public static final Codec<PortalFrame> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Vec3d.CODEC.fieldOf("origin").forGetter(PortalFrame::origin),
		Vec3d.CODEC.fieldOf("right").forGetter(PortalFrame::right),
		Vec3d.CODEC.fieldOf("up").forGetter(PortalFrame::up),
		Codec.DOUBLE.fieldOf("width").forGetter(PortalFrame::width),
		Codec.DOUBLE.fieldOf("height").forGetter(PortalFrame::height)
	).apply(instance, PortalFrame::of));

	/**
	 * The negated form also rejects NaN sizes, since NaN > 0 is false.
	 */
	public PortalFrame {
		if (!(width > 0) || !(height > 0)) {
			throw new IllegalArgumentException("a doorway needs a positive width and height");
		}
	}

	/** A frame with its axes normalised, so callers may pass any lengths. */
	public static PortalFrame of(Vec3d origin, Vec3d right, Vec3d up, double width, double height) {
		return new PortalFrame(origin, right.normalize(), up.normalize(), width, height);
	}

	/** The unit normal, pointing out of the front of the doorway. */
	public Vec3d normal() {
		// With right (1, 0, 0) and up (0, 1, 0) this gives (0, 0, 1); parallel axes give a zero
		// cross product, which normalize turns into the zero vector.
		return right.cross(up).normalize();
	}

	/** The world point at aperture coordinates (u, v), {@code depth} blocks in front of the plane. */
	public Vec3d pointOf(double u, double v, double depth) {
		return origin.add(right.scale(u * width)).add(up.scale(v * height)).add(normal().scale(depth));
	}

	/**
	 * The world point {@code offset.x()} blocks along the width from the doorway's centre line,
	 * {@code offset.y()} blocks up from its floor and {@code offset.z()} blocks in front of it.
	 */
	public Vec3d pointOf(Vec3d offset) {
		// Offsets are measured from the centre of the width: with width 3, an offset x of 0 gives
		// u 0.5 and an offset x of 1.5 gives u 1, the right edge.
		return pointOf(0.5 + offset.x() / width, offset.y() / height, offset.z());
	}

	/** The local coordinates of a world point; see the class comment. */
	public Vec3d localOf(Vec3d point) {
		Vec3d offset = point.subtract(origin);
		// The x and y projections are divided by width and height so they run 0..1 across the
		// opening, while z stays in blocks.
		return new Vec3d(offset.dot(right) / width, offset.dot(up) / height, offset.dot(normal()));
	}

	/** Distance from the plane, positive in front of the doorway. */
	public double signedDistance(Vec3d point) {
		return point.subtract(origin).dot(normal());
	}

	public Vec3d center() {
		return pointOf(0.5, 0.5, 0);
	}

	/** The four corners, counter-clockwise from the bottom-left one. */
	public List<Vec3d> corners() {
		return List.of(pointOf(0, 0, 0), pointOf(1, 0, 0), pointOf(1, 1, 0), pointOf(0, 1, 0));
	}

	/** Whether local aperture coordinates lie within the doorway, allowing {@code margin} on each side. */
	public static boolean insideAperture(Vec3d local, double margin) {
		// Points on an edge count as inside; margin uses the same normalised units, so it is a
		// fraction of the width or height, not blocks.
		return local.x() >= -margin && local.x() <= 1 + margin && local.y() >= -margin && local.y() <= 1 + margin;
	}
}
