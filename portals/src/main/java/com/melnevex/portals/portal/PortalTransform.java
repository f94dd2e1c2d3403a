/*
 * Maps points and directions from one doorway's frame to another's. Each input is split into
 * components along the source's width, height and normal, then rebuilt on the destination with the
 * width and normal components reversed. Positions are also rescaled to the destination's size;
 * directions keep their length. Yaw and pitch go through a unit look vector and back.
 */
package com.melnevex.portals.portal;

/**
 * The rigid map from one doorway to its partner: whatever goes into the source's front comes out
 * of the destination's front. Aperture coordinates are mirrored across (u to 1 - u) and depth
 * flips sign, so the map is a rotation plus a shift and keeps handedness.
 */
public final class PortalTransform {
	private final PortalFrame source;
	private final PortalFrame destination;

	private PortalTransform(PortalFrame source, PortalFrame destination) {
		this.source = source;
		this.destination = destination;
	}

	public static PortalTransform between(PortalFrame source, PortalFrame destination) {
		return new PortalTransform(source, destination);
	}

	public PortalFrame source() {
		return source;
	}

	public PortalFrame destination() {
		return destination;
	}

	/** A world point near the source mapped to the matching point at the destination. */
	public Vec3d mapPosition(Vec3d point) {
		// These are projections on the source axes: along and high are in blocks, and depth is the
		// signed distance in front of the plane.
		Vec3d offset = point.subtract(source.origin());
		double along = offset.dot(source.right());
		double high = offset.dot(source.up());
		double depth = offset.dot(source.normal());
		// Along the width is measured from the other end, so the same physical edge stays on the
		// same side of a traveller's body.
		return destination.origin()
			.add(destination.right().scale(destination.width() - along * destination.width() / source.width()))
			.add(destination.up().scale(high * destination.height() / source.height()))
			.add(destination.normal().scale(-depth));
	}

	/** A direction (velocity, look) mapped without the shift or the scaling of the apertures. */
	public Vec3d mapVelocity(Vec3d direction) {
		double along = direction.dot(source.right());
		double high = direction.dot(source.up());
		double depth = direction.dot(source.normal());
		return destination.right().scale(-along)
			.add(destination.up().scale(high))
			.add(destination.normal().scale(-depth));
	}

	public Vec3d mapLook(Vec3d look) {
		return mapVelocity(look);
	}

	/** Minecraft yaw (degrees, 0 = +Z, 90 = -X) mapped through the doorway. */
	public float mapYaw(float yaw) {
		Vec3d mapped = mapVelocity(look(yaw, 0));
		// A look that maps to straight up or down, as through a floor doorway, has no horizontal
		// heading, so the yaw is kept as it was.
		if (Math.abs(mapped.x()) < 1.0E-9 && Math.abs(mapped.z()) < 1.0E-9) {
			return yaw;
		}
		// atan2(-x, z) inverts look: yaw 0 gives (0, 0, 1), which maps back to 0, and yaw 90 gives
		// (-1, 0, 0), which maps back to 90.
		return (float) Math.toDegrees(Math.atan2(-mapped.x(), mapped.z()));
	}

	/** Minecraft pitch (degrees, positive looks down) mapped through the doorway. */
	public float mapPitch(float yaw, float pitch) {
		Vec3d mapped = mapVelocity(look(yaw, pitch)).normalize();
		// The clamp stops rounding just past ±1 from making asin return NaN.
		return (float) Math.toDegrees(-Math.asin(Math.max(-1, Math.min(1, mapped.y()))));
	}

	private static Vec3d look(float yaw, float pitch) {
		double y = Math.toRadians(yaw);
		double p = Math.toRadians(pitch);
		return new Vec3d(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
	}
}
