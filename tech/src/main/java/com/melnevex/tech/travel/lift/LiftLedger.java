package com.melnevex.tech.travel.lift;

/**
 * The energy a car's drive has banked by lifting its imbalance.
 *
 * <p>Going up costs energy and coming down gives it back, but only as much as was put in. Work
 * done lifting the imbalance is banked here, and descent spends that stock, so regeneration can
 * never return more than the drive paid for.
 *
 * <p>The stock belongs to the car mass, counterweight and height that produced it. When any of
 * them changes while the car is parked, the stock is cleared.
 */
public final class LiftLedger {
	/**
	 * Never negative: set clamps, and both settle methods floor the stock at zero after a descent.
	 */
	private double joules;
	/**
	 * NaN marks an unbound ledger; NaN never equals anything, so the first observe always clears
	 * the stock.
	 */
	private double carKg = Double.NaN;
	private double counterKg = Double.NaN;
	private double height = Double.NaN;

	/** Stored drive energy in joules. Cannot go below zero. */
	public double joules() {return joules;}

	/** Replace the stored energy. Negative amounts clamp to zero. */
	public void set(double joules) {this.joules = Math.max(0, joules);}

	/**
	 * Bind the ledger to the state that produced its current stock.
	 *
	 * <p>When the car mass, the counterweight, or the height differs from the bound state, the
	 * stock is cleared.
	 */
	public void observe(double carKg, double counterKg, double height) {
		// Heights are compared with a small tolerance so rounding drift while parked does not wipe
		// the stock; the floor of 1e-9 covers heights near zero, where an ulp is tiny.
		double tolerance = Math.max(1e-9, 4 * Math.ulp(height));
		if (this.carKg != carKg || this.counterKg != counterKg
				|| !Double.isFinite(this.height) || Math.abs(this.height - height) > tolerance)
			joules = 0;
		// Rebind after the check so the next observe compares against this state.
		this.carKg = carKg;
		this.counterKg = counterKg;
		this.height = height;
	}

	public double carKg() {return carKg;}
	public double counterKg() {return counterKg;}
	public double height() {return height;}

	/**
	 * Rehydrate persisted fields. Non-finite values or negative masses reset the ledger to its
	 * fresh state instead.
	 */
	public void restore(double joules, double carKg, double counterKg, double height) {
		// Any bad field resets the whole ledger, so a half-valid record never leaves a stock bound
		// to a mismatched state.
		if (!Double.isFinite(joules) || !Double.isFinite(carKg) || carKg < 0
				|| !Double.isFinite(counterKg) || counterKg < 0 || !Double.isFinite(height)) {
			this.joules = 0;
			this.height = Double.NaN;
			this.counterKg = Double.NaN;
			this.carKg = Double.NaN;
			return;
		}
		set(joules);
		this.carKg = carKg;
		this.counterKg = counterKg;
		this.height = height;
	}

	/**
	 * Settle one travel segment from {@code fromY} to {@code toY}.
	 *
	 * <p>A paid drive banks the work it does lifting the imbalance. Unpaid travel that changes
	 * height clears the stock. Descent spends the stock, and what it returns is limited to the
	 * banked part of the descent: at most {@link LiftPhysics#REGEN_EFFICIENCY} of it, and that
	 * share of {@code regenJoules}.
	 */
	public double settle(double carKg, double counterKg, double fromY, double toY, double potentialDifference,
			double regenJoules, boolean paidDrive) {
		// Clears the stock if the car was changed while parked at fromY; only then does the
		// segment move the bound height to toY.
		observe(carKg, counterKg, fromY);
		height = toY;
		// Travel nobody paid for, such as running on the brake, banks nothing, and a later descent
		// must not regenerate from stock earned before it.
		if (!paidDrive && fromY != toY) {
			joules = 0;
			return 0;
		}
		double potential = (carKg - counterKg) * potentialDifference;
		if (potential >= 0) {
			if (paidDrive) joules += potential;
			return 0;
		}
		// Only the banked part of the descent counts. With 300 J banked and 500 J of descent, 300
		// J is spent, the stock drops to 0, and the return is at most 0.7 of 300 and 3/5 of
		// regenJoules.
		double mechanical = -potential;
		double spent = Math.min(mechanical, joules);
		joules = Math.max(0, joules - mechanical);
		if (regenJoules <= 0) return 0;
		return Math.min(spent * LiftPhysics.REGEN_EFFICIENCY, regenJoules * spent / mechanical);
	}

	/**
	 * Settle one tick of travel at {@code metresPerSecond} against an imbalance.
	 *
	 * <p>Rising banks the work done. Falling spends the stock and returns the share of
	 * {@code watts} that matches the banked part of the descent; with nothing banked it returns
	 * {@code 0}.
	 */
	public double settle(double imbalanceKg, double metresPerSecond, double watts) {
		// Per-tick work: imbalance times G times the distance of one tick, which at 20 ticks a
		// second is metresPerSecond / 20.
		double potential = imbalanceKg * LiftPhysics.G * metresPerSecond / 20;
		if (potential >= 0) {
			joules += potential;
			return 0;
		}
		double mechanical = -potential;
		double spent = Math.min(mechanical, joules);
		joules = Math.max(0, joules - mechanical);
		if (watts <= 0) return 0;
		// Scales the offered watts by the banked fraction of this tick's descent, so an empty
		// stock returns nothing.
		return watts * spent / mechanical;
	}
}
