package com.melnevex.tech.travel.lift;

/**
 * A car's travel state: height, speed, cruise speed, acceleration, and a target height that is
 * NaN when there is none. Speeds are kept at float precision and heights on a fixed grid.
 */
public record LiftTrip(int id, double y, double speed, double cruise, double accel, double target) {
	/**
	 * 4096 quanta per block keeps heights exact in binary, so equality checks on them are
	 * reliable.
	 */
	private static final int Y_SCALE = 1 << 12;
	/** Height quantum of a trip: 1/4096 block. */
	public static final double Y_STEP = 1.0 / Y_SCALE;

	public static LiftTrip still(int id, double y) {
		return of(id, y, 0, 0, 0, Double.NaN);
	}

	public static LiftTrip of(int id, double y, double speed, double cruise, double accel, double target) {
		// Narrowing speeds to float makes later sameControls comparisons match values stored here.
		return new LiftTrip(id, roundY(y), (float) speed, (float) cruise, (float) accel,
				Double.isNaN(target) ? Double.NaN : roundY(target));
	}

	/** Round a height to the trip's quantum. */
	public static double roundY(double y) {
		return Math.round(y * Y_SCALE) / (double) Y_SCALE;
	}

	/** A height as a whole number of quanta. */
	public static int encodeY(double y) {
		// The int range limits encodable heights to about ±524,000 blocks.
		return (int) Math.round(y * Y_SCALE);
	}

	public static double decodeY(int units) {
		return units / (double) Y_SCALE;
	}

	public boolean still() {
		return speed == 0 && cruise == 0 && Double.isNaN(target);
	}

	public boolean sameControls(double cruise, double accel) {
		return this.cruise == (float) cruise && this.accel == (float) accel;
	}

	/** Advance this trip one tick from the given height and speed. */
	public double[] next(double y, double speed) {
		return step(y, speed, cruise, accel, target);
	}

	/** Integrate one tick; returns the new height and speed. */
	public static double[] step(double y, double speed, double cruise, double accel, double target) {
		// An acceleration of zero or less means instant speed changes.
		double perTick = accel <= 0 ? Double.MAX_VALUE : accel / 20;
		if (Double.isNaN(target)) {
			double nv = LiftPhysics.approach(speed, cruise, perTick);
			return new double[]{y + nv / 20, nv};
		}
		double d = target - y;
		// Within 0.02 the car snaps to the target and stops.
		if (Math.abs(d) <= 0.02) return new double[]{target, 0};
		int toward = d > 0 ? 1 : -1;
		int dir = (int) Math.signum(speed);
		double from = Math.abs(speed);
		// The speed that lands exactly on the target this tick, so the car cannot overshoot.
		double ceiling = Math.abs(d) * 20;
		double nv;
		if (dir != 0 && dir != toward) {
			nv = dir * LiftPhysics.approach(from, 0, perTick);
		} else if (accel <= 0) {
			nv = toward * Math.min(Math.abs(cruise), ceiling);
		} else {
			double want = Math.min(Math.abs(cruise), LiftPhysics.arrivalSpeed(Math.abs(d), accel));
			// Always allow at least one acceleration step so the car cannot stall short of the target.
			want = Math.max(want, Math.min(ceiling, perTick));
			nv = toward * Math.min(LiftPhysics.approach(from, want, perTick), ceiling);
		}
		double ny = y + nv / 20;
		// Snaps to the target when the step ends within the arrival band.
		return Math.abs(ny - target) <= 0.02 ? new double[]{target, 0} : new double[]{ny, nv};
	}
}
