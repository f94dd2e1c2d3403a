/*
 * Moves entities through free space with the bodies of a SpaceField, keeping per-entity state on
 * FreeBody: a clock, a body index, an endpoint and a nine-slot start array. before() runs first
 * each tick and records position and velocity. carry or coast then advances from the stored clock
 * to now, optionally deferring the displacement. ended records where the entity should then be, so
 * the next before() can tell an outside teleport from these moves. startFrame keeps a flyer's
 * velocity through orientation changes, and forget clears all the state.
 */
package com.melnevex.portals.space.free.fly;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.ViewFrame;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class FreeMotion {

	/**
	 * Largest clock jump kept when the endpoint has no snapshot; larger jumps restart from the
	 * current clock.
	 */
	static final double MOST_CLOCK_STEP = 40;
	/**
	 * Per-axis tolerance, in level blocks, between the expected and actual position before a move
	 * counts as external.
	 */
	static final double MOVED_BETWEEN_TICKS = 1.0e-4;

	private FreeMotion() {
	}

	/**
	 * True for anything not a flying player that is neither riding nor free of gravity.
	 */
	public static boolean coasts(final Entity entity) {
		return (!(entity instanceof Player player) || !player.getAbilities().flying)
				&& (!entity.isPassenger() && !entity.isNoGravity());
	}

	public static void before(final Entity entity) {
		final FreeBody body = (FreeBody) entity;
		// Start slots: 0 to 2 hold position, 3 to 5 hold velocity, and 6 to 8 hold the position
		// ended expects, NaN until first set.
		double[] start = body.melnevex$freeStart();
		if (start == null) {
			start = new double[]{0, 0, 0, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN};
			body.melnevex$setFreeStart(start);
		}
		// If any axis differs from the expected position by more than 1e-4, for example y 64.001
		// against 64.0, something else moved the entity. The body and endpoint are then dropped,
		// so the next step picks the dominant body afresh.
		if (Double.isNaN(start[6])
				|| Math.abs(entity.getX() - start[6]) > MOVED_BETWEEN_TICKS
				|| Math.abs(entity.getY() - start[7]) > MOVED_BETWEEN_TICKS
				|| Math.abs(entity.getZ() - start[8]) > MOVED_BETWEEN_TICKS) {
			body.melnevex$setFreeBody(Integer.MIN_VALUE);
			body.melnevex$setFreeEndpoint(null);
		}
		final Vec3 v = entity.getDeltaMovement();
		start[0] = entity.getX();
		start[1] = entity.getY();
		start[2] = entity.getZ();
		start[3] = v.x;
		start[4] = v.y;
		start[5] = v.z;
	}

	/**
	 * Returns the clock to carry from. A NaN clock, as after forget, gives now and so a
	 * zero-length step. Without a snapshot-backed endpoint, a jump such as 0 to 60 (over 40) also
	 * clears the endpoint and gives now.
	 */
	static double from(final FreeBody body, final double now) {
		final double last = body.melnevex$freeClock();
		final SpaceField.Endpoint endpoint = body.melnevex$freeEndpoint();
		final boolean numerical = endpoint != null && endpoint.snapshot() != null;
		if (Double.isNaN(last) || (!numerical && Math.abs(now - last) > MOST_CLOCK_STEP)) {
			body.melnevex$setFreeEndpoint(null);
			return now;
		}
		return last;
	}

	static int body(final FreeBody body, final SpaceField field, final Vec3d p, final double tick) {
		final int entry = body.melnevex$freeBody();
		// Uses the stored index while it is set and below the field size; otherwise asks the field
		// for the dominant body at p.
		return entry != Integer.MIN_VALUE && entry < field.size() ? entry : field.dominant(p, tick);
	}

	public static ViewFrame startFrame(
			final Entity entity,
			final SpaceField field,
			final FlightFrame.Surfaces surfaces,
			final double now
	) {
		final FreeBody body = (FreeBody) entity;
		final double from = from(body, now);
		final Vec3d p = FreeSpace.toSystem(entity.getX(), entity.getY(), entity.getZ(), field.scale());
		final int entry = body(body, field, p, from);
		final SpaceField.Endpoint previous = body.melnevex$freeEndpoint();
		// The current frame is built at the position shifted by the step's correction, matching
		// where the carry puts the body.
		final SpaceField.CarryStep carry = field.carry(entry, from, now, previous);
		final ViewFrame current = FlightFrame.atCurrent(
				carry.state(from), from, surfaces, p.add(carry.correction())
		);
		// For a flyer whose endpoint still matches, the velocity recorded by before() is read in
		// the frame of the previous snapshot, taken to system axes, and re-expressed in the
		// current frame. This keeps inertial velocity fixed when the body's orientation changes.
		if (entity instanceof Player player
				&& player.getAbilities().flying
				&& previous != null
				&& previous.matches(field, entry, from)) {
			final ViewFrame before = FlightFrame.atCurrent(
					field.state(from, previous.snapshot()), from, surfaces, p
			);
			final double[] start = body.melnevex$freeStart();
			final Vec3 velocity = start == null ? entity.getDeltaMovement() : new Vec3(start[3], start[4], start[5]);
			entity.setDeltaMovement(FlightFrame.fromSystem(
					current,
					FlightFrame.toSystem(before, velocity.x, velocity.y, velocity.z, field.scale()),
					field.scale()
			));
		}
		return current;
	}

	public static Vec3 carry(
			final Entity entity,
			final SpaceField field,
			final double now,
			final boolean apply
	) {
		final FreeBody body = (FreeBody) entity;
		final double scale = field.scale();
		final double from = from(body, now);
		final Vec3d p = FreeSpace.toSystem(entity.getX(), entity.getY(), entity.getZ(), scale);
		final int entry = body(body, field, p, from);
		final SpaceField.CarryStep step = field.carry(entry, from, now, body.melnevex$freeEndpoint());
		final Vec3d carry = step.displacement();
		// The system displacement is divided by the scale and turned into level axes.
		final Vec3 level = FreeSpace.axesToLevel(carry.scale(1.0 / scale));
		// When not applied, the caller must add the returned vector, for example through
		// applyCarry, before the next before().
		if (apply) {
			entity.setPos(entity.getX() + level.x, entity.getY() + level.y, entity.getZ() + level.z);
		}
		body.melnevex$setFreeClock(now);
		// The next dominant body is chosen at the carried position and stored with the matching
		// endpoint for the next step.
		final int next = step.dominant(p.add(carry), now);
		body.melnevex$setFreeBody(next);
		body.melnevex$setFreeEndpoint(step.endpoint(next));
		// A deferred carry is added to the expected position, so applying it later does not look
		// like an outside move.
		ended(entity, apply ? Vec3.ZERO : level);
		return level;
	}

	public static Vec3 coast(
			final Entity entity,
			final SpaceField field,
			final FlightFrame.Surfaces surfaces,
			final double now,
			final boolean apply
	) {
		final FreeBody body = (FreeBody) entity;
		final double[] start = body.melnevex$freeStart();
		// Without a start record there is nothing to integrate from, so the method falls back to a
		// plain carry.
		if (start == null) return carry(entity, field, now, apply);
		final double scale = field.scale();
		final double from = from(body, now);
		// Integration starts from where before() recorded the entity, not from its current
		// position.
		final Vec3d startPoint = FreeSpace.toSystem(start[0], start[1], start[2], scale);
		final int entry = body(body, field, startPoint, from);
		final SpaceField.Endpoint previous = body.melnevex$freeEndpoint();
		final SpaceField.CarryStep step = field.carry(entry, from, now, previous);
		// The start velocity is read in the frame of the previous snapshot when the endpoint still
		// matches; otherwise the current step's frame at the corrected point is used.
		final ViewFrame startViewFrame = previous != null && previous.matches(field, entry, from)
				? FlightFrame.atCurrent(field.state(from, previous.snapshot()), from, surfaces, startPoint)
				: FlightFrame.atCurrent(step.state(from), from, surfaces, startPoint.add(step.correction()));
		final Vec3d startVelocity = FlightFrame.toSystem(
				startViewFrame, start[3], start[4], start[5], scale
		);
		final double[] state = new double[]{
				startPoint.x(), startPoint.y(), startPoint.z(),
				startVelocity.x(), startVelocity.y(), startVelocity.z()
		};
		// FreeFall.step updates state in place to the end point and velocity and returns the carry
		// displacement.
		final Vec3d carry = FreeFall.step(field, entry, from, now, state, true, step);
		Vec3d endPoint = new Vec3d(state[0], state[1], state[2]);
		Vec3d endVelocity = new Vec3d(state[3], state[4], state[5]);
		final int next = step.dominant(endPoint, now);
		// On a change of dominant body, adds the old body's velocity and subtracts the new one's,
		// shifting the velocity from one body's reference to the other's.
		if (next != entry) {
			endVelocity = endVelocity
					.add(step.velocity(entry, now))
					.subtract(step.velocity(next, now));
		}
		final ViewFrame endViewFrame = FlightFrame.atCurrent(step.state(now), now, surfaces, endPoint);
		final Vec3 levelCarry = FreeSpace.axesToLevel(carry.scale(1.0 / scale));
		Vec3 at = FreeSpace.toLevel(endPoint, scale);
		// A deferred carry is taken back out of the new position, and the caller adds it later.
		if (!apply) at = at.subtract(levelCarry);
		entity.setPos(at.x, at.y, at.z);
		entity.setDeltaMovement(FlightFrame.fromSystem(endViewFrame, endVelocity, scale));
		entity.resetFallDistance();
		body.melnevex$setFreeClock(now);
		body.melnevex$setFreeBody(next);
		body.melnevex$setFreeEndpoint(step.endpoint(next));
		ended(entity, apply ? Vec3.ZERO : levelCarry);
		return levelCarry;
	}

	static void ended(final Entity entity, final Vec3 pending) {
		final double[] start = ((FreeBody) entity).melnevex$freeStart();
		if (start == null) return;
		// Stores where the entity will stand once any pending carry is applied; before() compares
		// against this.
		start[6] = entity.getX() + pending.x;
		start[7] = entity.getY() + pending.y;
		start[8] = entity.getZ() + pending.z;
	}

	public static void applyCarry(final Entity entity, final Vec3 carry) {
		entity.setPos(entity.getX() + carry.x, entity.getY() + carry.y, entity.getZ() + carry.z);
	}

	public static void forget(final @Nullable Entity entity) {
		if (!(entity instanceof FreeBody body)) return;
		body.melnevex$setFreeClock(Double.NaN);
		body.melnevex$setFreeBody(Integer.MIN_VALUE);
		body.melnevex$setFreeEndpoint(null);
		final double[] start = body.melnevex$freeStart();
		// NaN expected position makes the next before() reset body and endpoint.
		if (start != null) start[6] = start[7] = start[8] = Double.NaN;
	}
}
