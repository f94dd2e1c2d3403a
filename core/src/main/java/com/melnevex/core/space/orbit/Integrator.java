package com.melnevex.core.space.orbit;

/**
 * Steps a free-moving body through a gravity field: velocity Verlet, substepped against the
 * tightest period the {@link GravityField} reports.
 */
public final class Integrator {

    /** Substeps per tightest orbital period. */
    public static final int STEPS_PER_ORBIT = 200;

    /** The most substeps one advance will spend. */
    public static final int MAX_SUBSTEPS = 4096;

    /** One pass's worth of acceleration, reused rather than allocated on every advance. */
    private final double[] pull = new double[3];

    /**
     * Advances the body by {@code ticks} in place.
     *
     * @return the substeps it took
     */
    public int advance(double[] state, double ticks, GravityField field) {
        // Returning early keeps substeps() from dividing zero ticks and skips computing the
        // acceleration.
        if (ticks == 0) return 0;
        double x = state[0], y = state[1], z = state[2];
        double vx = state[3], vy = state[4], vz = state[5];

        int steps = substeps(ticks, field.tightestPeriod(x, y, z, vx, vy, vz));
        // A negative tick count gives a negative h, so the same loop integrates backwards in time.
        double h = ticks / steps;
        double half = 0.5 * h;
        // The scratch array is shared between calls, so a single Integrator must not run advance()
        // concurrently.
        double[] a = pull;

        // The acceleration at the end of one substep is reused as the start of the next, so each
        // substep costs one field evaluation.
        field.acceleration(x, y, z, a);
        for (int i = 0; i < steps; i++) {
            vx += half * a[0]; vy += half * a[1]; vz += half * a[2];
            x += h * vx;        y += h * vy;        z += h * vz;
            field.acceleration(x, y, z, a);
            vx += half * a[0]; vy += half * a[1]; vz += half * a[2];
        }

        state[0] = x; state[1] = y; state[2] = z;
        state[3] = vx; state[4] = vy; state[5] = vz;
        return steps;
    }

    /**
     * The substep count that gives {@link #STEPS_PER_ORBIT} steps per {@code period}.
     *
     * <p>A non-positive or infinite period yields one step; otherwise the count is capped between
     * one and {@link #MAX_SUBSTEPS}.
     */
    public static int substeps(double ticks, double period) {
        double most = period / STEPS_PER_ORBIT;
        // The negated test also sends a NaN period to one step.
        if (!(most > 0) || most == Double.POSITIVE_INFINITY) return 1;
        // Worked example: with period 1000 the limit is 5 ticks per step, so 23 ticks needs
        // ceil(4.6) = 5 steps.
        double steps = Math.ceil(Math.abs(ticks) / most);
        return (int) Math.max(1, Math.min(MAX_SUBSTEPS, steps));
    }
}
