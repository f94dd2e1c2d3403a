/*
 * Describes one pressure system whose position and strength are pure functions of clock and drift:
 * strength envelopes the life, x moves with drift, z with drift plus a life-scaled zShift, and
 * heading and equatorward give unit vectors from the velocity and hemisphere.
 */
package com.melnevex.environment.weather.model;

/**
 * One surface pressure system: a high, a low or a wave, born at {@link #birth} in its
 * {@link #slot} and living {@link #life} ticks. It rides the steering wind with the drift and
 * wanders {@link #zShift} blocks across the belts over its life.
 *
 * @param depth    pressure anomaly at full strength (negative for lows and waves)
 * @param frontal  share of the frontal cloud and rain it carries, 0..1
 * @param warmth   how much thunder its cold front can raise, 0..1
 */
public record WeatherSystem(int slot, long birth, int life, SystemKind kind,
                            double x0, double z0, double vx, double vz, double zShift,
                            double radius, double depth, boolean north,
                            double frontal, double warmth) {

    /** Fraction of the life passed at a clock; below 0 before birth. */
    public double progress(long clock) {
        return (clock - birth) / (double) life;
    }

    /** Growth and decay envelope, 0 outside the life. */
    public double strength(long clock) {
        double p = progress(clock);
        // The negated test also returns 0 for a NaN progress from a zero life.
        if (!(p >= 0 && p < 1)) return 0;
        // Rises over the first 20% and fades over the last 25%; at progress 0.1 it is 0.5.
        return Periodic.smoothstep(0, 0.2, p) * (1 - Periodic.smoothstep(0.75, 1.0, p));
    }

    /** Centre x at a drift. */
    public double x(double drift, double width) {
        return Periodic.wrap(x0 + vx * drift, width);
    }

    /** Centre z at a clock and drift. */
    public double z(long clock, double drift, double depth) {
        // Progress is clamped to 0..1, so the wander is zero before birth and complete after the
        // life ends.
        return Periodic.wrap(z0 + vz * drift + zShift * Periodic.unit(progress(clock)), depth);
    }

    /** Unit direction of motion into {@code out}; east when it stands still. */
    public void heading(double[] out) {
        double speed = Math.hypot(vx, vz);
        if (speed < 1e-12) {
            out[0] = 1;
            out[1] = 0;
        } else {
            out[0] = vx / speed;
            out[1] = vz / speed;
        }
    }

    /**
     * The unit direction across the heading that points toward the equator (positive z in the
     * north, negative in the south) into {@code out}. Without belts the hemisphere flag still
     * picks the side.
     */
    public void equatorward(boolean belts, double[] heading, double[] out) {
        double px = -heading[1], pz = heading[0];
        double toward = north ? 1 : -1;
        // With a heading straight along z, the perpendicular has no z part; it stays as is.
        double sign = pz * toward < 0 ? -1 : 1;
        out[0] = sign * px;
        out[1] = sign * pz;
    }
}
