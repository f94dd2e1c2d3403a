package com.melnevex.portals.portal;

import java.util.List;
import java.util.Optional;

/**
 * The pure arithmetic of SLIDING through a doorway rather than cutting out of it: the pose the far side has to match as the player crosses
 * the near plane, and the checks a client's claimed crossing must pass.
 *
 * Three checks:
 *
 * - The claimed position has to be within travel distance of where the server has the player.
 * - Its eye has to lie in the doorway: at or behind the plane, not too deep, and inside the aperture with some slack.
 * - The server has to have seen the eye go through the doorway, either along its trail or by standing in the doorway itself.
 */
public final class SeamlessCrossing {
	/** How far in front of the plane a crossing eye may still be. */
	public static final double EYE_FRONT_TOLERANCE = 0.05;
	/**
	 * How far outside the doorway's bounds, in blocks, a crossing eye may claim to be.
	 */
	public static final double APERTURE_SLACK = 0.3;
	/** Distance, in blocks, a claim may lie from the server's position on top of the server-side speed. */
	public static final double POSITION_SLACK = 1.5;
	/** How deep behind the doorway, in blocks, a crossing may claim to be on top of the server-side speed. */
	public static final double BEHIND_SLACK = 1.0;
	/**
	 * The deepest a crossing eye may ever claim to be behind the plane, in blocks.
	 */
	public static final double MAX_BEHIND = PortalCrossingDetector.maximumPlausibleStep();
	/**
	 * Depth behind the plane within which the server's own eye position counts as standing in the doorway.
	 */
	public static final double IN_DOORWAY_DEPTH = 0.5;

	private static final Vec3d UP = new Vec3d(0, 1, 0);

	private SeamlessCrossing() {
	}

	/**
	 * Where the feet land on the far side: the eye is mapped through the transform and the feet derived from it, rather than the feet mapped
	 * and lifted.
	 */
	public static Vec3d mapFeet(PortalTransform transform, Vec3d feet, double eyeHeight) {
		final Vec3d eye = feet.add(UP.scale(eyeHeight));
		// The eye is mapped rather than the feet, so a rotating transform, for example one onto a
		// wall, keeps the eye in the mapped spot; the feet are then placed eyeHeight straight down
		// in world space.
		return transform.mapPosition(eye).subtract(UP.scale(eyeHeight));
	}

	/** The yaw change the transform makes, wrapped to [-180, 180). */
	public static float yawDelta(PortalTransform transform, float yaw) {
		return wrapDegrees(transform.mapYaw(yaw) - yaw);
	}

	/**
	 * The pitch change the transform makes to a pose, with the mapped pitch clamped to ±90; zero when the mapped pitch is not finite.
	 */
	public static float pitchDelta(PortalTransform transform, float yaw, float pitch) {
		final float mapped = transform.mapPitch(yaw, pitch);
		if (!Float.isFinite(mapped)) {
			return 0;
		}

		// The clamp keeps the resulting pitch legal even if the transform would tip the view over
		// the pole.
		return Math.clamp(mapped, -90, 90) - pitch;
	}

	/** {@link #problem(PortalFrame, List, Vec3d, double, double, double)} with a single server position as the trail. */
	public static java.util.Optional<String> problem(PortalFrame source, Vec3d serverFeet, Vec3d claimedFeet, double eyeHeight,
		double bodyHeight, double serverSpeed
	) {
		return problem(source, List.of(serverFeet), claimedFeet, eyeHeight, bodyHeight, serverSpeed);
	}

	/**
	 * Why this claim cannot be believed (or empty). [serverTrail] is every position the server has seen, oldest first; the last one is the
	 * server's current position.
	 */
	public static java.util.Optional<String> problem(PortalFrame source, List<Vec3d> serverTrail, Vec3d claimedFeet, double eyeHeight,
		double bodyHeight, double serverSpeed
	) {
		// Null or non-finite trail points are rejected here, so the later distance and plane tests
		// never see NaN. An empty trail is rejected too, because the last element is read below.
		if (serverTrail.isEmpty() || !claimedFeet.isFinite() || !Double.isFinite(eyeHeight) || !Double.isFinite(serverSpeed) || serverSpeed < 0 ||
			serverTrail.stream().anyMatch((Vec3d point) -> point == null || !point.isFinite())
		) {
			return java.util.Optional.of("non-finite claim");
		}
		// The 0.01 margin allows for rounding when the eye sits at the very top of the body.
		if (eyeHeight < 0 || eyeHeight > bodyHeight + 0.01) {
			return java.util.Optional.of("eye height " + eyeHeight + " outside a " + bodyHeight + " body");
		}

		final Vec3d serverFeet = serverTrail.get(serverTrail.size() - 1);
		final double drift = claimedFeet.subtract(serverFeet).length();
		// The allowance grows with server-side speed; for example, a speed of 0.5 allows a drift
		// of up to 2.0 blocks.
		if (drift > POSITION_SLACK + serverSpeed) {
			return java.util.Optional.of("claim is " + drift + " blocks from the server's position");
		}
		final Vec3d eyeOffset = UP.scale(eyeHeight);
		final Vec3d claimedEye = claimedFeet.add(eyeOffset);
		final Vec3d local = source.localOf(claimedEye);
		if (local.z() > EYE_FRONT_TOLERANCE) {
			return java.util.Optional.of("eye is still " + local.z() + " in front of the doorway");
		}
		// How far behind, not merely whether: bounded by the plausible step and by the server-side speed.
		final double deepest = Math.min(MAX_BEHIND, 1.0 + serverSpeed);
		if (local.z() < -deepest) {
			return java.util.Optional.of("eye is " + -local.z() + " behind the doorway, deeper than " + deepest);
		}
		// The aperture coordinates u and v are normalised to 0..1, so a slack given in blocks is
		// divided by the size. On a 2-wide, 3-tall doorway the slack is 0.15 in u and 0.1 in v.
		final double slackU = APERTURE_SLACK / source.width();
		final double slackV = APERTURE_SLACK / source.height();
		if (local.x() < -slackU || local.x() > 1 + slackU || local.y() < -slackV || local.y() > 1 + slackV) {
			return java.util.Optional.of("eye is outside the doorway at u=" + local.x() + " v=" + local.y());
		}
		if (!wentThrough(source, serverTrail, eyeOffset, claimedEye, local.z(), deepest)) {
			return java.util.Optional.of("the server never saw the eye go through the doorway");
		}

		return java.util.Optional.empty();
	}

	/**
	 * Whether the server saw the claimed eye go through the doorway: either a segment from some trail position to the claimed eye crosses the
	 * doorway, or the server's latest eye already stands just behind the plane inside the aperture.
	 */
	private static boolean wentThrough(PortalFrame source, List<Vec3d> serverTrail, Vec3d eyeOffset, Vec3d claimedEye,
		double claimedDepth, double deepest) {
		// An eye still slightly in front of the plane is pushed just past it, so the segment test can see the crossing.
		final Vec3d target = claimedDepth > 0 ? claimedEye.subtract(source.normal().scale(claimedDepth + 1e-6)) : claimedEye;
		// The smaller side gives the larger normalised margin, so the crossing test is at least as
		// lenient as the aperture check above.
		final double margin = APERTURE_SLACK / Math.min(source.width(), source.height());
		for (Vec3d feet : serverTrail) {
			// Any earlier trail point counts, so a crossing the server saw a few samples ago still
			// matches the claim.
			if (PortalCrossingDetector.detect(source, feet.add(eyeOffset), target, margin).isPresent()) {
				return true;
			}
		}

		final Vec3d serverLocal = source.localOf(serverTrail.get(serverTrail.size() - 1).add(eyeOffset));
		// As a fallback, the server's own latest eye already standing just behind the plane inside
		// the aperture counts as having gone through.
		return serverLocal.z() <= 0 && serverLocal.z() >= -Math.min(IN_DOORWAY_DEPTH, deepest) && PortalFrame.insideAperture(serverLocal, margin);
	}

	static float wrapDegrees(float degrees) {
		// Java's % keeps the sign of the dividend, so the result is in (-360, 360) and both
		// corrections are needed. For example, 190 wraps to -170, and -190 wraps to 170.
		float wrapped = degrees % 360;
		if (wrapped >= 180) {
			wrapped -= 360;
		}
		if (wrapped < -180) {
			wrapped += 360;
		}
		return wrapped;
	}
}
