package com.melnevex.portals.space.free.handoff;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.ViewFrame;
import com.melnevex.portals.space.motion.SpacePhysics;

import net.minecraft.world.phys.Vec3;

/**
 * The pure arithmetic of handing the player's motion between a planet level, the system frame and free space.
 *
 * <p>Nothing here reads a level: poses, body velocities and free-space frames arrive as values.
 */
public final class HandoffMath {

	private HandoffMath() {}

	/** The free-space view frame at a point, and the velocity of the body dominating there. */
	public record FreeFrame(ViewFrame frame, Vec3d dominantVelocity) {}

	/** Supplies the free-space frame to use at a point in the system frame. */
	@FunctionalInterface
	public interface FreeFrames {
		FreeFrame at(Vec3d system);
	}

	/** A point in the one system frame, and motion along it. */
	public record SystemMotion(Vec3d position, Vec3d velocity) {}

	/** A position in one level's block coordinates, and motion in that level's per-tick units. */
	public record LevelMotion(double x, double y, double z, double vx, double vy, double vz) {
		public Vec3 position() { return new Vec3(x, y, z); }
		public Vec3 velocity() { return new Vec3(vx, vy, vz); }
	}

	/**
	 * Turns a planet-level step into physical velocity: the horizontal components are unwrapped across the world's
	 * width and divided by {@link SpacePhysics#displacementScale}; the vertical component is kept as it is.
	 */
	public static double[] physicalVelocity(final SpaceBands bands, final double eyeY,
	                                        final double dx, final double dy, final double dz) {
		final PlanetFrame frame = bands.frame();
		final double scale = SpacePhysics.displacementScale(bands, eyeY);
		// Unwrapping comes before scaling, so a step across the world seam is read as a short
		// step, not a near-full-width jump.
		return new double[]{unwrap(dx, frame.blocksX()) / scale, dy, unwrap(dz, frame.blocksZ()) / scale};
	}

	/** Physical velocity back into a planet-level step: horizontal components scaled, vertical kept. */
	public static Vec3 planetStep(final SpaceBands bands, final double eyeY,
	                              final double vx, final double vy, final double vz) {
		final double scale = SpacePhysics.displacementScale(bands, eyeY);
		return new Vec3(vx * scale, vy, vz * scale);
	}

	/** Wraps a step onto the shortest way around a world {@code width} blocks wide. */
	static double unwrap(final double step, final int width) {
		// For example, a step of 29990 in a 30000-wide world gives 29990 - 30000 * 1 = -10.
		// Math.rint rounds halves to even, so an exact half-width step can go either way.
		return step - width * Math.rint(step / width);
	}

	/** Planet-local motion out into the one system frame, measured at the eye. */
	public static SystemMotion fromPlanet(final PlanetPose pose, final Vec3d body,
	                                      final double x, final double y, final double z, final double eyeHeight,
	                                      final double vx, final double vy, final double vz) {
		// System positions are always measured at the eye, so eye height is added to the feet's y
		// here and taken off again in toPlanet.
		final Vec3d position = pose.toSystem(x, y + eyeHeight, z);
		// Local motion plus the body's orbital velocity plus the surface's rotational velocity at the eye.
		return new SystemMotion(position, pose.localToSystem(x, z, vx, vy, vz).add(body).add(pose.rotationalVelocity(position)));
	}

	/**
	 * System motion of the eye back into planet-level motion of the feet, with the body's orbital and rotational
	 * velocity taken out; the feet are placed no higher than {@code ceiling}.
	 */
	public static LevelMotion toPlanet(final PlanetPose pose, final Vec3d body, final SystemMotion eye,
	                                   final double eyeHeight, final double ceiling) {
		final double[] at = pose.fromSystem(eye.position());
		// Body and rotational velocity are taken out before rotating into local axes, the reverse
		// order of fromPlanet.
		final double[] v = pose.systemToLocal(at[0], at[2],
				eye.velocity().subtract(body).subtract(pose.rotationalVelocity(eye.position())));
		// The ceiling clamps only y. The velocity is left unchanged, so a clamped arrival keeps
		// its vertical motion.
		return new LevelMotion(at[0], Math.min(at[1] - eyeHeight, ceiling), at[2], v[0], v[1], v[2]);
	}

	/**
	 * System motion of the eye into free-space level motion of the feet, relative to the dominant body of the frame
	 * found at the feet.
	 */
	public static LevelMotion toFree(final SystemMotion eye, final double scale, final double eyeHeight,
	                                 final FreeFrames frames) {
		final Vec3 e = FreeSpace.toLevel(eye.position(), scale);
		final double fx = e.x;
		final double fy = e.y - eyeHeight;
		final double fz = e.z;
		// The frame is looked up at the feet, not the eye. fromFree looks it up at the same feet
		// point, so the round trip matches.
		final FreeFrame at = frames.at(FreeSpace.toSystem(fx, fy, fz, scale));
		final double[] v = at.frame().fromSystem(eye.velocity().subtract(at.dominantVelocity()));
		// The velocity is made relative to the dominant body, then divided by scale into level
		// blocks per tick. Scale must not be zero.
		return new LevelMotion(fx, fy, fz, v[0] / scale, v[1] / scale, v[2] / scale);
	}

	/** Free-space level motion of the feet back into system motion of the eye: {@link #toFree} read backwards. */
	public static SystemMotion fromFree(final LevelMotion motion, final double scale, final double eyeHeight,
	                                    final FreeFrames frames) {
		final Vec3d eye = FreeSpace.toSystem(motion.x(), motion.y(), motion.z(), scale);
		final FreeFrame frame = frames.at(eye);
		// Scale is applied after rotating into system axes, then the dominant body's velocity is
		// added back, the reverse of toFree.
		final Vec3d v = frame.frame().toSystem(motion.vx(), motion.vy(), motion.vz())
				.scale(scale).add(frame.dominantVelocity());
		// The frame is chosen at the feet, but the returned position is the eye's.
		return new SystemMotion(FreeSpace.toSystem(motion.x(), motion.y() + eyeHeight, motion.z(), scale), v);
	}

	/** A free-space move, taken along the level's axes, as system motion of the eye. */
	public static SystemMotion fromFreeMove(final double x, final double y, final double z, final double eyeHeight,
	                                        final double vx, final double vy, final double vz, final double scale) {
		// Level axes map straight onto system axes; the step is scaled up to system blocks.
		final Vec3d v = FreeSpace.axesToSystem(vx, vy, vz).scale(scale);
		return new SystemMotion(FreeSpace.toSystem(x, y + eyeHeight, z, scale), v);
	}

	/** System velocity back into a free-space level step, along the level's axes. */
	public static Vec3 freeStep(final SystemMotion eye, final double scale) {
		// Scale must not be zero. This is the inverse of the scaling in fromFreeMove.
		return FreeSpace.axesToLevel(eye.velocity()).scale(1.0 / scale);
	}

	/** Depart a planet into free space: {@link #fromPlanet} followed by {@link #toFree}. */
	public static LevelMotion depart(final PlanetPose pose, final Vec3d body, final double scale,
	                                 final FreeFrames frames, final double eyeHeight,
	                                 final double x, final double y, final double z, final double vx, final double vy, final double vz) {
		// The same eyeHeight is used for both stages, so the eye is where the system position is
		// anchored.
		return toFree(fromPlanet(pose, body, x, y, z, eyeHeight, vx, vy, vz), scale, eyeHeight, frames);
	}

	/** Arrive on a planet from free space: {@link #fromFree} followed by {@link #toPlanet}. */
	public static LevelMotion arrive(final PlanetPose pose, final Vec3d body, final double scale,
	                                 final FreeFrames frames, final double eyeHeight, final LevelMotion free, final double ceiling) {
		// The ceiling applies only at the end, to the planet-level feet.
		return toPlanet(pose, body, fromFree(free, scale, eyeHeight, frames), eyeHeight, ceiling);
	}
}
