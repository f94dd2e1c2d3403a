package com.melnevex.core.time;

/**
 * Maps a planet's sun onto vanilla's day: the tick at which vanilla's sun stands where the real
 * sun stands, for a latitude and declination.
 */
public final class SolarTime {

    /** Control points of vanilla's sun curve, a cubic Bezier; the table inverts it. */
    private static final double X1 = 0.362, Y1 = 0.241, X2 = 0.638, Y2 = 0.759;
    /**
     * 2048 steps of angle, plus one endpoint for the interpolation at angle 1.
     */
    private static final int TABLE = 2048;
    private static final float[] TIME_AT_ANGLE = new float[TABLE + 1];

    /** Sun elevation, in degrees, for bright daylight. */
    public static final double BRIGHT_ELEVATION = 4.14;

    static {
        // The curve's angle rises steadily with time, so each tabulated angle has a single
        // matching time.
        for (int i = 0; i <= TABLE; i++) {
            // vanillaAngle inverted: solve for the parameter whose angle equals i/TABLE, tabulate where it lands
            final double s = solve(Y1, Y2, i / (double) TABLE);
            TIME_AT_ANGLE[i] = (float) bezier(X1, X2, s);
        }
    }

    private SolarTime() {}

    /** Time progress (from noon, 1 = a full day) -> angle progress (from noon). */
    public static double vanillaAngle(final double timeFromNoon) {
        // This is the forward curve, solved directly by bisection with no table.
        return bezier(Y1, Y2, solve(X1, X2, Math.clamp(timeFromNoon, 0.0, 1.0)));
    }

    /** Angle progress (from noon, 1 = a full lap) -> time progress (from noon). */
    public static double vanillaTime(final double angleFromNoon) {
        final double at = Math.clamp(angleFromNoon, 0.0, 1.0) * TABLE;
        // Capping i at TABLE-1 lets angle 1 interpolate between the last two entries without going
        // past the end of the array.
        final int i = Math.min((int) at, TABLE - 1);
        final double f = at - i;
        return TIME_AT_ANGLE[i] + (TIME_AT_ANGLE[i + 1] - TIME_AT_ANGLE[i]) * f;
    }

    /** Elevation in degrees of vanilla's sun at a day time. */
    public static double vanillaElevation(final double tickOfDay) {
        // Tick 6000 is noon, so fromNoon is 0 at noon and 0.5 at tick 18000.
        final double fromNoon = Math.floorMod((long) Math.floor(tickOfDay) - 6000L, 24000L)
                / 24000.0;
        // Angle 0 at noon gives an elevation of 90, and angle 0.5 gives -90.
        return Math.toDegrees(Math.asin(Math.cos(2 * Math.PI * vanillaAngle(fromNoon))));
    }

    private static double bezier(final double p1, final double p2, final double s) {
        final double r = 1 - s;
        return 3 * p1 * r * r * s + 3 * p2 * r * s * s + s * s * s;
    }

    private static double solve(final double p1, final double p2, final double v) {
        double lo = 0.0, hi = 1.0;
        // 48 halvings narrow the bracket to 2^-48, which is finer than double precision needs
        // here.
        for (int i = 0; i < 48; i++) {
            final double m = 0.5 * (lo + hi);
            if (bezier(p1, p2, m) < v) {
                lo = m;
            } else {
                hi = m;
            }
        }
        return 0.5 * (lo + hi);
    }

    /**
     * The tick, on the same day as {@code localTicks}, at which vanilla's sun stands at the
     * elevation the real sun has at {@code localTicks} for this latitude and declination.
     */
    public static long equivalentTicks(final long localTicks, final double latitude, final double sunDeclination) {
        return Path.of(latitude, sunDeclination).equivalentTicks(localTicks);
    }

    /** The sun's daily path at one latitude and declination. */
    public record Path(double sinSin, double cosCos) {

        private static final double RAD = Math.PI / 180.0;

        public static Path of(final double latitude, final double sunDeclination) {
            final double phi = latitude * RAD, delta = sunDeclination * RAD;
            return new Path(Math.sin(phi) * Math.sin(delta), Math.cos(phi) * Math.cos(delta));
        }

        public long equivalentTicks(final long localTicks) {
            // Ticks since local noon: localTicks 6000 gives 0 and 18000 gives 12000.
            final long sinceNoon = Math.floorMod(localTicks - 6000L, 24000L);
            final double hourAngle = 360.0 * sinceNoon / 24000.0;
            final double sinE = Math.clamp(sinSin + cosCos * Math.cos(hourAngle * RAD), -1.0, 1.0);
            // acos maps an elevation to a fraction of the day from noon in [0, 0.5]. It is the
            // same on both sides of noon, so which leg of the day it is comes from sinceNoon.
            double fromNoon = Math.acos(sinE) / (2 * Math.PI);
            if (sinceNoon >= 12000L) {
                fromNoon = 1 - fromNoon; // past midnight: the same elevation on the day's other leg
            }
            // Rebuilt from the day's noon, so the result stays on the same day and keeps that
            // day's count.
            return localTicks - sinceNoon + Math.round(vanillaTime(fromNoon) * 24000.0);
        }
    }

    /** Day ticks at a planet position: local time, matched to the real sun when the planet is solar. */
    public static long solarTicks(final Planet planet, final long clockTicks, final double x, final double z) {
        final long local = planet.localTicks(clockTicks, x);
        if (!planet.solar()) {
            return local;
        }
        final double latitude = planet.latitude(z);
        // The declination uses the shared clock ticks, so every position sees the same date.
        return equivalentTicks(local, latitude, planet.orbit().declination(latitude, clockTicks));
    }

    /**
     * Ticks until the sun rises to {@code elevation}: 0 if it is there already, -1 if it never
     * reaches it.
     */
    public static long ticksUntilAbove(
            final double tickOfDay,
            final double latitude,
            final double sunDeclination,
            final double elevation) {
        final double hourAngle = Seasons.hourAngle(Seasons.localHour(tickOfDay));
        if (Seasons.elevation(latitude, sunDeclination, hourAngle) >= elevation) {
            return 0;
        }
        final double h0 = Seasons.crossingHourAngle(latitude, sunDeclination, elevation);
        // A crossing angle of 0 means the sun never passes this elevation.
        if (h0 <= 0.0) {
            return -1;
        }
        // The rising crossing sits at hour angle -h0. This folds the distance to it into [0, 360)
        // degrees ahead, at 24000/360 ticks per degree: 90 degrees ahead is 6000 ticks.
        final double degreesAhead = -h0 - hourAngle - 360.0 * Math.floor((-h0 - hourAngle) / 360.0);
        return Math.round(degreesAhead / 360.0 * 24000.0);
    }

}
