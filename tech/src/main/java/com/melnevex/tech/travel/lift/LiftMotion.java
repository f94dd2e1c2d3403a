package com.melnevex.tech.travel.lift;

/**
 * One tick of a car's motion: the pure decision behind the hand and winder controllers.
 */
public final class LiftMotion {
	/** What the motion decided, in terms a rider can act on. */
	public enum Result {IDLE, MOVING, ARRIVED, STALLED, NO_POWER, CANT_COME, BALANCED}

	/**
	 * One tick's decision.
	 *
	 * <p>{@code watts} is the power the drive asks for; {@code regen} is power an electric drive
	 * returns while gravity moves the car.
	 */
	public record Tick(double speed, double watts, double regen, Result result) {
		/**
		 * A stationary tick that carries only the reason it is not moving.
		 */
		static Tick still(Result why) {return new Tick(0, 0, 0, why);}
	}

	private LiftMotion() {}

	/**
	 * Hand operation: cranking in a direction, otherwise letting the car run on the brake, either
	 * toward a target or wherever gravity pulls it.
	 *
	 * @param travel crank direction: 1 up, -1 down, 0 not cranking
	 */
	public static Tick hands(double y, double imbalanceKg, double movingKg, int travel, boolean riderOnBoard,
							 boolean pinned, boolean release, double homeY) {
		return hands(y, imbalanceKg, movingKg, travel, riderOnBoard, pinned, release, homeY, LiftPhysics.G);
	}

	public static Tick hands(double y, double imbalanceKg, double movingKg, int travel, boolean riderOnBoard,
							 boolean pinned, boolean release, double homeY, double gravity) {
		// Cranking only counts with a rider aboard; a speed below MIN_SPEED comes back as 0, which
		// reports a stall.
		if (travel != 0 && riderOnBoard) {
			double v = LiftPhysics.handSpeed(imbalanceKg, movingKg, travel, gravity);
			return v == 0 ? Tick.still(Result.STALLED) : new Tick(travel * v, 0, 0, Result.MOVING);
		}
		if (!Double.isNaN(homeY)) {
			double d = homeY - y;
			// Within 0.02 of the target counts as arrival, the same band LiftTrip.step uses.
			if (Math.abs(d) <= 0.02) return Tick.still(Result.ARRIVED);
			int dir = d > 0 ? 1 : -1;
			// Without cranking, the car reaches a target only if it is released and gravity
			// already pulls that way. The speed is capped at the distance times 20, so it cannot
			// overshoot in one tick.
			if (pinned && release && LiftPhysics.gravityDir(imbalanceKg, movingKg, gravity) == dir)
				return new Tick(dir * Math.min(LiftPhysics.BRAKE_SPEED, Math.abs(d) * 20), 0, 0, Result.MOVING);
			return Tick.still(Result.CANT_COME);
		}
		if (pinned && release) {
			int dir = LiftPhysics.gravityDir(imbalanceKg, movingKg, gravity);
			return dir == 0 ? Tick.still(Result.BALANCED)
					: new Tick(dir * LiftPhysics.BRAKE_SPEED, 0, 0, Result.MOVING);
		}
		return Tick.still(Result.IDLE);
	}

	/** Powered winding toward a target, limited by the watts available. */
	public static Tick winder(boolean electric, double y, double speed, double imbalanceKg, double movingKg,
							  double homeY, double mayUp) {
		return winder(electric, y, speed, imbalanceKg, movingKg, homeY, mayUp, LiftPhysics.G);
	}

	public static Tick winder(boolean electric, double y, double speed, double imbalanceKg, double movingKg,
							  double homeY, double mayUp, double gravity) {
		// WINDER_ACCEL is per second squared; one tick is 1/20 s, so the speed step is 0.075 m/s.
		double accel = LiftPhysics.WINDER_ACCEL / 20;
		int dir = (int) Math.signum(speed);
		double from = Math.abs(speed);
		double cap = Double.MAX_VALUE;
		double want;
		if (Double.isNaN(homeY)) {
			want = 0;
		} else {
			double d = homeY - y;
			if (Math.abs(d) <= 0.02) return Tick.still(Result.ARRIVED);
			int toward = d > 0 ? 1 : -1;
			// Moving away from the target: brake to zero before turning round.
			if (dir != 0 && dir != toward) {
				want = 0;
			} else {
				dir = toward;
				// Distance times 20 is the speed that covers the remaining gap in exactly one
				// tick.
				cap = Math.abs(d) * 20;
				want = Math.min(LiftPhysics.WINDER_SPEED, LiftPhysics.arrivalSpeed(Math.abs(d), LiftPhysics.WINDER_ACCEL));
				// At least one acceleration step, limited by the gap, so a car close to the target
				// is not left with a wanted speed too small to move.
				want = Math.max(want, Math.min(cap, accel));
			}
		}
		if (dir == 0) return Tick.still(Result.IDLE);
		double v = Math.min(LiftPhysics.approach(from, want, accel), cap);
		if (v <= 0) return Tick.still(Result.IDLE);
		double tension = LiftPhysics.force(imbalanceKg, movingKg, dir, gravity);
		if (tension > 0) {
			// Short of power: slow down to what the supply can carry.
			double out = electric ? LiftPhysics.winchWatts(tension, v) : tension * v;
			if (out > mayUp) {
				v = electric ? LiftPhysics.winchSpeed(mayUp, tension, v)
						: LiftPhysics.speedFrom(mayUp, tension, v);
				// Below MIN_SPEED the car holds still; under 1 W available is reported as no power
				// rather than a stall.
				if (v < LiftPhysics.MIN_SPEED) return Tick.still(
						mayUp < 1 ? Result.NO_POWER : Result.STALLED);
				out = Math.min(mayUp, electric ? LiftPhysics.winchWatts(tension, v) : tension * v);
			}
			return new Tick(dir * v, out, 0, Result.MOVING);
		}
		// Gravity drives the car; an electric winch returns what is left after its idle draw.
		double regen = electric
				? Math.max(0, LiftPhysics.regenWatts(tension, v) - LiftPhysics.WINCH_IDLE_WATTS)
				: 0;
		return new Tick(dir * v, 0, regen, Result.MOVING);
	}
}
