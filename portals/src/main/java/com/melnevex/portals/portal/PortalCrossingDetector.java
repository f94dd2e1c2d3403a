/*
 * Decides whether a straight one-tick move passes through a doorway. It compares the signed
 * distances of the move's two ends from the frame's plane, finds where the segment meets the plane
 * and tests that point against the aperture. MAX_STEP is reached from outside only through
 * maximumPlausibleStep.
 */
package com.melnevex.portals.portal;

import java.util.Optional;

/**
 * Whether a straight move goes through a doorway: from in front of its plane (or on it) to
 * behind it, through the aperture.
 */
public final class PortalCrossingDetector {
	/** The longest move in one tick that still counts as a crossing, in blocks. */
	private static final double MAX_STEP = 4.0;

	private PortalCrossingDetector() {
	}

	/**
	 * A crossing: the fraction of the move at which it met the plane, the point there, and the
	 * aperture coordinates of that point.
	 */
	public record Hit(double segmentFraction, Vec3d entryPosition, double u, double v) {
	}

	/** The longest per-tick move a traveller is believed to make through a doorway. */
	public static double maximumPlausibleStep() {
		return MAX_STEP;
	}

	/** {@link #detect(PortalFrame, Vec3d, Vec3d, double)} with no slack around the aperture. */
	public static Optional<Hit> detect(PortalFrame frame, Vec3d from, Vec3d to) {
		return detect(frame, from, to, 0);
	}

	/**
	 * The crossing of the move {@code from -> to} through {@code frame}, if it goes from the front
	 * (or the plane) to strictly behind it inside the aperture widened by {@code margin}.
	 */
	public static Optional<Hit> detect(PortalFrame frame, Vec3d from, Vec3d to, double margin) {
		// NaN compares false against everything, so without this guard a non-finite end would get
		// past the sign test below.
		if (!from.isFinite() || !to.isFinite()) {
			return Optional.empty();
		}
		double before = frame.signedDistance(from);
		double after = frame.signedDistance(to);
		if (before < 0 || after >= 0) {
			return Optional.empty();
		}
		// This interpolates linearly between the two distances: with before 0.3 and after -0.1, t
		// is 0.3 / 0.4 = 0.75. The sign test keeps before - after positive, so this never divides
		// by zero and t lies in [0, 1).
		double t = before / (before - after);
		Vec3d at = from.add(to.subtract(from).scale(t));
		Vec3d local = frame.localOf(at);
		// The margin is in normalised aperture units, not blocks, so 0.1 on a doorway 2 blocks
		// wide allows 0.2 blocks of slack.
		if (!PortalFrame.insideAperture(local, margin)) {
			return Optional.empty();
		}
		return Optional.of(new Hit(t, at, local.x(), local.y()));
	}
}
