/*
 * An immutable three-double vector with the arithmetic the doorway code needs, convertible to and
 * from Minecraft's Vec3; every operation returns a new instance.
 */
package com.melnevex.portals.portal;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * An immutable double-precision vector for the doorway maths, kept apart from Minecraft's
 * {@link Vec3} so the portal model stays pure arithmetic.
 */
public record Vec3d(double x, double y, double z) {
	public static final Vec3d ZERO = new Vec3d(0, 0, 0);

	/** Stored as a list of three numbers. */
	public static final Codec<Vec3d> CODEC = Codec.DOUBLE.listOf().comapFlatMap(
		list -> list.size() == 3
			? com.mojang.serialization.DataResult.success(new Vec3d(list.get(0), list.get(1), list.get(2)))
			: com.mojang.serialization.DataResult.error(() -> "a vector needs three numbers, not " + list.size()),
		v -> List.of(v.x, v.y, v.z));

	public static Vec3d of(double x, double y, double z) {
		return new Vec3d(x, y, z);
	}

	public static Vec3d of(Vec3 vector) {
		return new Vec3d(vector.x, vector.y, vector.z);
	}

	public Vec3 toMinecraft() {
		return new Vec3(x, y, z);
	}

	public Vec3d add(Vec3d other) {
		return new Vec3d(x + other.x, y + other.y, z + other.z);
	}

	public Vec3d subtract(Vec3d other) {
		return new Vec3d(x - other.x, y - other.y, z - other.z);
	}

	public Vec3d scale(double factor) {
		return new Vec3d(x * factor, y * factor, z * factor);
	}

	public Vec3d negate() {
		return new Vec3d(-x, -y, -z);
	}

	public double dot(Vec3d other) {
		return x * other.x + y * other.y + z * other.z;
	}

	public Vec3d cross(Vec3d other) {
		// The cross product is right-handed: (1, 0, 0) × (0, 1, 0) = (0, 0, 1), which is how a
		// frame gets its normal from right and up.
		return new Vec3d(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
	}

	public double lengthSquared() {
		return x * x + y * y + z * z;
	}

	public double length() {
		return Math.sqrt(lengthSquared());
	}

	/** This vector at length 1; the zero vector stays zero. */
	public Vec3d normalize() {
		double length = length();
		// Near-zero vectors map to ZERO instead of being divided by a tiny length, so a degenerate
		// axis gives zero rather than infinite or NaN parts.
		return length < 1.0E-12 ? ZERO : scale(1.0 / length);
	}

	/**
	 * Checks that no component is infinite or NaN.
	 */
	public boolean isFinite() {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
	}
}
