package com.melnevex.tech.travel.lift;

import java.util.function.DoubleBinaryOperator;

/**
 * Force, speed and energy model of a lift car. All SI: metres, kilograms, seconds, newtons, watts.
 *
 * <p>Gravity acts on the imbalance between cab and counterweight, friction always opposes
 * movement, and whatever is left over is the force the drive has to supply.
 */
public final class LiftPhysics {
	private LiftPhysics() {}

	/**
	 * Gravitational acceleration in m/s².
	 */
	public static final double G = 9.81;
	/** Rolling friction coefficient against the moving mass. */
	public static final double FRICTION = 0.004;
	public static final double RIDER_KG = 80;
	public static final double MIN_SPEED = 0.05;

	/** What a rider can put into a crank. */
	public static final double HAND_WATTS = 100;
	/** The ceiling of a person turning a handle. */
	public static final double HAND_SPEED = 3;
	/** Speed of a car running on the brake. */
	public static final double BRAKE_SPEED = 2;

	/** The winder's top speed. */
	public static final double WINDER_SPEED = 8;
	/** Winder acceleration, in metres per second squared. */
	public static final double WINDER_ACCEL = 1.5;

	/** Rated input of an electric winch. */
	public static final double WINCH_WATTS = 384;
	public static final double WINCH_EFFICIENCY = 0.85;
	/** Standing draw of an electric winch. */
	public static final double WINCH_IDLE_WATTS = 8;
	/** Fraction of descent work an electric winch returns. */
	public static final double REGEN_EFFICIENCY = 0.70;

	/** Joules of work per millibucket of steam. */
	public static final double STEAM_J_PER_MB = 0.4;
	/** Most steam the winder can use in one tick. */
	public static final int STEAM_MB_PER_TICK = 64;
	/**
	 * 64 mB × 0.4 J × 20 ticks = 512 W, the steam winder's ceiling.
	 */
	public static final double STEAM_WATTS = STEAM_MB_PER_TICK * STEAM_J_PER_MB * 20;

	/** Rolling friction as a force on the moving mass. */
	public static double friction(double movingKg) {
		return friction(movingKg, G);
	}

	public static double friction(double movingKg, double gravity) {
		// Negative mass or gravity gives zero friction rather than a force that helps the
		// movement.
		return FRICTION * Math.max(0, movingKg) * Math.max(0, gravity);
	}

	/**
	 * The force a moving cab must overcome. Positive means the drive is working against gravity;
	 * negative means gravity does the work and friction is only subtracted from it.
	 */
	public static double force(double imbalanceKg, double movingKg, int travel) {
		return force(imbalanceKg, movingKg, travel, G);
	}

	public static double force(double imbalanceKg, double movingKg, int travel, double gravity) {
		// travel is +1 or -1; with positive imbalance meaning the car is heavier, lifting it (+1)
		// adds imbalance × g to friction.
		return travel * imbalanceKg * Math.max(0, gravity) + friction(movingKg, gravity);
	}

	/** What a steady power delivers against a steady force: P/F, never above the ceiling. */
	public static double speedFrom(double watts, double force, double ceiling) {
		// A zero or negative force means gravity carries the load, so the drive runs at its
		// ceiling.
		if (force <= 1e-9) {
			return ceiling; // nothing to push against
		}
		return Math.clamp(watts / force, 0, ceiling);
	}

	/**
	 * Input an electric winch needs to move a load at a speed: the mechanical power over the
	 * winch efficiency plus the idle draw, or just the idle draw when nothing has to be lifted.
	 */
	public static double winchWatts(double force, double speed) {
		// Example: 1000 N at 0.5 m/s needs 500 / 0.85 + 8 ≈ 596 W.
		return force > 0 ? force * speed / WINCH_EFFICIENCY + WINCH_IDLE_WATTS : WINCH_IDLE_WATTS;
	}

	/** The other way round: what a steady input produces through the machinery. */
	public static double winchSpeed(double inputWatts, double force, double ceiling) {
		if (force <= 1e-9) {
			return ceiling;
		}
		// Inverse of winchWatts: the idle draw is paid first. 384 W against 1000 N gives 376 ×
		// 0.85 / 1000 ≈ 0.32 m/s.
		double v = Math.max(0, inputWatts - WINCH_IDLE_WATTS) * WINCH_EFFICIENCY / force;
		return v < MIN_SPEED ? 0 : Math.min(ceiling, v);
	}

	/** With gravity doing the work there is less to deliver, so the same drive turns faster. */
	public static double handSpeed(double imbalanceKg, double movingKg, int travel) {
		return handSpeed(imbalanceKg, movingKg, travel, G);
	}

	public static double handSpeed(double imbalanceKg, double movingKg, int travel, double gravity) {
		double v = speedFrom(HAND_WATTS, force(imbalanceKg, movingKg, travel, gravity), HAND_SPEED);
		return v < MIN_SPEED ? 0 : v;
	}

	/**
	 * Which way gravity pulls an unattended cab. Positive imbalance is downward pull; friction
	 * only hides a force that is smaller than it can press against.
	 */
	public static int gravityDir(double imbalanceKg, double movingKg) {
		return gravityDir(imbalanceKg, movingKg, G);
	}

	/** Watts returned when gravity drives the load. */
	public static double regenWatts(double force, double speed) {
		return force < 0 ? -force * speed * REGEN_EFFICIENCY : 0;
	}

	public static int gravityDir(double imbalanceKg, double movingKg, double gravity) {
		// Unattended, the car moves only when the imbalance force exceeds friction; a tie stays
		// put.
		if (Math.abs(imbalanceKg) * Math.max(0, gravity) <= friction(movingKg, gravity)) {
			return 0;
		}
		// A positive imbalance pulls the car down, so it moves -1.
		return imbalanceKg > 0 ? -1 : 1;
	}

	/** Energy of one travel segment: gravity and friction work, energy drawn and energy returned. */
	public record Work(double gravityJoules, double frictionJoules, double drawnJoules, double regenJoules) {}

	public static Work work(boolean electric, double imbalanceKg, double movingKg, double metres,
							double seconds) {
		// These joules are in kg·m without g, the same units as the imbalance; budgets passed in
		// must match them.
		double signed = imbalanceKg * metres;
		double friction = FRICTION * Math.max(0, movingKg) * Math.abs(metres);
		double forward = signed + friction;
		double idle = electric ? WINCH_IDLE_WATTS * Math.max(0, seconds) : 0;
		// A descending segment draws nothing, but its idle draw is subtracted from the regenerated
		// energy.
		double drawn = forward >= 0 ? forward / (electric ? WINCH_EFFICIENCY : 1) + idle : 0;
		double regen = electric && forward < 0 ? Math.max(0, -forward * REGEN_EFFICIENCY - idle) : 0;
		return new Work(signed, friction, drawn, regen);
	}

	/** Furthest height toward {@code to} whose travel the budget can pay for, found by bisection. */
	public static double affordableHeight(boolean electric, double imbalanceKg, double movingKg,
										  double from, double to, double availableJoules,
										  DoubleBinaryOperator metresBetween) {
		if (from == to) return from;
		double budget = Math.max(0, availableJoules);
		// Checks the whole trip first, so bisection runs only when the budget falls short. The
		// 0.05 s stands for one tick of idle draw.
		if (work(electric, imbalanceKg, movingKg, metresBetween.applyAsDouble(from, to),
				0.05).drawnJoules() <= budget)
			return to;
		// An electric winch with almost nothing to spend does not move at all.
		if (electric && budget < STEAM_J_PER_MB) return from;
		// Bisects the fraction of the trip; 56 halvings reach the limit of double precision. The
		// loop stops once the step no longer changes the height.
		double lo = 0, hi = 1;
		for (int i = 0; i < 56; i++) {
			double mid = (lo + hi) / 2;
			double h = from + (to - from) * mid;
			if (h == from) break;
			if (work(electric, imbalanceKg, movingKg, metresBetween.applyAsDouble(from, h),
					0.05).drawnJoules() <= budget)
				lo = mid;
			else hi = mid;
		}
		// lo is always affordable; it is 0 if nothing was.
		return from + (to - from) * lo;
	}

	/** Step {@code current} toward {@code desired} by at most {@code step}. */
	public static double approach(double current, double desired, double step) {
		return current < desired ? Math.min(desired, current + step) : Math.max(desired, current - step);
	}

	/** Speed from which the car can still stop within the remaining distance. */
	public static double arrivalSpeed(double metresRemaining, double acceleration) {
		// From v² = 2as: 1.5 m/s² over 3 m allows 3 m/s.
		return Math.sqrt(2 * acceleration * Math.max(0, metresRemaining));
	}

	/** Millibuckets of steam per tick needed to deliver this much mechanical power. */
	public static double steamPerTick(double mechanicalWatts) {
		// Example: 512 W / 20 ticks / 0.4 J = 64 mB a tick.
		return Math.max(0, mechanicalWatts) / 20 / STEAM_J_PER_MB;
	}

	/** Steady speed a drive would reach with this much power, or zero if that is too slow to move. */
	public static double previewSpeed(boolean hands, boolean electric, double capacity, double imbalanceKg,
									  double movingKg, int travel) {
		return previewSpeed(hands, electric, capacity, imbalanceKg, movingKg, travel, G);
	}

	public static double previewSpeed(boolean hands, boolean electric, double capacity, double imbalanceKg,
									  double movingKg, int travel, double gravity) {
		double f = LiftPhysics.force(imbalanceKg, movingKg, travel, gravity);
		if (hands) return LiftPhysics.handSpeed(imbalanceKg, movingKg, travel, gravity);
		// winchSpeed already returns 0 below MIN_SPEED; the steam path applies the same cut-off
		// below.
		if (electric) return winchSpeed(capacity, f, WINDER_SPEED);
		double v = speedFrom(capacity, f, WINDER_SPEED);
		return v < MIN_SPEED ? 0 : v;
	}
}
