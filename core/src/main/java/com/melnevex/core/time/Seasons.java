package com.melnevex.core.time;

import java.util.Locale;

/**
 * Planet math: pure functions over primitives for latitude, seasons, the calendar and the sun's
 * position.
 *
 * <p>Coordinates are physical: {@code x} runs along the wrap, {@code z} runs pole to pole.
 */
public final class Seasons {
    /** Earth's axial tilt, in degrees. */
    public static final double EARTH_TILT = 23.44;

    /** Days in a month, one moon phase each. */
    public static final int MOON_DAYS = 8;

    /** Default year length, in days: twelve months. */
    public static final int DEFAULT_YEAR_DAYS = 12 * MOON_DAYS;

    /** Largest polar cap, in degrees from the pole, over which the effective tilt eases to zero. */
    public static final double MAX_CAP = 15;

    /** Degrees of cap per degree of tilt. */
    public static final double CAP_PER_TILT = 2.0 / 3.0;

    /** Solar flux at the top of the atmosphere, in W/m². */
    public static final double SOLAR_CONSTANT = 1361;

    /** Seasonal amplitude at zero / full continentality, before tilt and latitude scaling. */
    public static final double MARITIME_SWING_C = 6;

    public static final double CONTINENTAL_SWING_C = 20;

    /** Seasonal lag, in years, at full / zero continentality. */
    public static final double CONTINENTAL_LAG = 1.0 / 12.0;

    public static final double MARITIME_LAG = 1.5 * CONTINENTAL_LAG;

    /** Seasonal lags, as year fractions, for hurricanes, tornadoes and fire. */
    public static final double LAG_HURRICANE = 0.22;

    public static final double LAG_TORNADO = -0.09;
    public static final double LAG_FIRE = 0.12;

    private static final double RAD = Math.PI / 180.0;

    private Seasons() {}

    /** Latitude in degrees, from +90 at {@code z} = 0 down towards -90, at planet cell {@code z}. */
    public static double latitude(final double z, final int depth) {
        // Positions fold per tile, so z = depth reads +90 again, like z = 0.
        final double folded = z - depth * Math.floor(z / depth);
        return 90.0 - 180.0 * folded / depth;
    }

    /** The cap a tilt implies, in degrees of colatitude; see {@link #MAX_CAP}. */
    public static double capDegrees(final double tilt) {
        // A tilt of 23.44 gives a cap of about 15.6, clamped to 15; a tilt of 9 gives 6.
        return Math.min(MAX_CAP, Math.abs(tilt) * CAP_PER_TILT);
    }

    /**
     * Tilt seen from {@code latitude}: the full tilt outside the polar cap, easing to zero at the
     * pole along a smoothstep.
     */
    public static double effectiveTilt(final double tilt, final double latitude) {
        final double cap = capDegrees(tilt);
        final double fromPole = 90.0 - Math.min(90.0, Math.abs(latitude));
        // With no tilt there is no cap, and the early return also keeps the division below from
        // dividing by zero.
        if (cap <= 0.0 || fromPole >= cap) {
            return tilt;
        }
        final double u = fromPole / cap;
        // Smoothstep 3u²-2u³ is 0 at the pole and reaches the full tilt at the cap edge with zero
        // slope, so there is no kink there.
        return tilt * u * u * (3.0 - 2.0 * u);
    }

    /** Annual phase in [0, 1): a quarter each through spring, summer, autumn and winter. */
    public static double yearFraction(final double days, final int yearDays) {
        // Any day count, negative ones included, folds into [0, 1).
        final double f = days / yearDays;
        return f - Math.floor(f);
    }

    /** One quarter of the year. */
    public enum Season {
        SPRING,
        SUMMER,
        AUTUMN,
        WINTER;

        /** Lower-case name. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static Season season(final double latitude, final double yearFraction) {
        // The & 3 keeps the index in 0..3 even if rounding lets the product reach 4.
        return Season.values()[(int) Math.floor(hemisphereFraction(latitude, yearFraction) * 4) & 3];
    }

    /**
     * Position through the current quarter, in [0, 1): 0 at its start. {@link #season} floors the
     * same value.
     */
    public static double seasonProgress(final double latitude, final double yearFraction) {
        final double q = hemisphereFraction(latitude, yearFraction) * 4;
        return q - Math.floor(q);
    }

    /** Calendar position of a day: year, day of year, month, day of month and moon phase. */
    public record Date(long year, int dayOfYear, int month, int dayOfMonth, int moonPhase) {}

    public static Date date(final long day, final int yearDays) {
        // floorMod and floorDiv keep negative days in the right year: with 96-day years, day -1 is
        // year -1, day 95.
        final int dayOfYear = (int) Math.floorMod(day, (long) yearDays);
        // The moon phase counts from day zero, not from the start of the year, so it only lines up
        // with the month when the year length is a multiple of MOON_DAYS.
        return new Date(Math.floorDiv(day, (long) yearDays), dayOfYear, dayOfYear / MOON_DAYS,
                dayOfYear % MOON_DAYS, (int) Math.floorMod(day, MOON_DAYS));
    }

    /** Subsolar declination in degrees: peak at 0.25, zero at 0 and 0.5, lowest at 0.75. */
    public static double declination(final double tilt, final double yearFraction) {
        return tilt * Math.sin(2 * Math.PI * yearFraction);
    }

    /** The declination that reaches a latitude, using its effective tilt. */
    public static double declination(final double tilt, final double latitude, final double yearFraction) {
        return declination(effectiveTilt(tilt, latitude), yearFraction);
    }

    /** Hour angle in degrees: 0 at solar noon, negative before it, ±180 at solar midnight. */
    public static double hourAngle(final double localHour) {
        final double h = (localHour - 12.0) * 15.0;
        // Folds into [-180, 180): hour 0 gives -180 and hour 18 gives 90.
        return h - 360.0 * Math.floor((h + 180.0) / 360.0);
    }

    /** Solar hour [0, 24) at a day time; 6 at tick 0, 12 at tick 6000. */
    public static double localHour(final double tickOfDay) {
        // Tick 0 is 06:00, so tick 18000 is midnight.
        final double h = tickOfDay / 1000.0 + 6.0;
        return h - 24.0 * Math.floor(h / 24.0);
    }

    /** The spherical-geometry core: sine of elevation at a latitude and declination, any hour angle. */
    public static double sinElevation(final double latitude, final double declination, final double hourAngle) {
        final double phi = latitude * RAD;
        final double delta = declination * RAD;
        return Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.cos(hourAngle * RAD);
    }

    /** Elevation in degrees at a latitude and hour angle: 90 at the zenith, negative at night. */
    public static double elevation(final double latitude, final double declination, final double hourAngle) {
        // Rounding can push the sine slightly past ±1, and asin would then return NaN.
        return Math.asin(Math.clamp(sinElevation(latitude, declination, hourAngle), -1.0, 1.0)) / RAD;
    }

    /**
     * The |hour angle| in degrees at which the sun crosses {@code elevation} at a latitude and
     * declination ({@code cos H0 = (sin e - sin phi sin d) / (cos phi cos d)}). Saturates to 0 for
     * "never reaches it" and 180 for "never drops below it."
     */
    public static double crossingHourAngle(final double latitude, final double declination, final double elevation) {
        final double phi = latitude * RAD;
        final double delta = declination * RAD;
        final double denominator = Math.cos(phi) * Math.cos(delta);
        final double numerator = Math.sin(elevation * RAD) - Math.sin(phi) * Math.sin(delta);
        // At a pole, or with the sun at a pole, the elevation does not change with hour angle. The
        // answer then only says whether the elevation is always above, always below, or exactly at
        // the target.
        if (Math.abs(denominator) < 1.0e-12) {
            return numerator > 0.0 ? 0.0 : numerator < 0.0 ? 180.0 : 90.0;
        }
        final double c = numerator / denominator;
        // At c = 1 the crossing is only touched at noon, so it reads as never being reached.
        if (c >= 1.0) {
            return 0.0;
        }
        if (c <= -1.0) {
            return 180.0;
        }
        return Math.acos(c) / RAD;
    }

    /** Day length in hours; 0 when the sun never rises, 24 when it never sets. */
    public static double dayLengthHours(final double latitude, final double declination) {
        // 15 degrees of hour angle per hour: H0 = 90 gives 12 hours.
        return 2 * crossingHourAngle(latitude, declination, 0.0) / 15.0;
    }

    /** Sunrise in solar hours; NaN when the sun never rises or never sets. */
    public static double sunriseHour(final double latitude, final double declination) {
        final double h0 = crossingHourAngle(latitude, declination, 0.0);
        // At the limits 0 and 180 the sun stays up or down all day, so there is no sunrise to
        // report.
        return h0 <= 0.0 || h0 >= 180.0 ? Double.NaN : 12.0 - h0 / 15.0;
    }

    /** Sunset in solar hours; NaN when the sun never rises or never sets. */
    public static double sunsetHour(final double latitude, final double declination) {
        final double h0 = crossingHourAngle(latitude, declination, 0.0);
        return h0 <= 0.0 || h0 >= 180.0 ? Double.NaN : 12.0 + h0 / 15.0;
    }

    /** Sun elevation at solar noon. */
    public static double noonElevation(final double latitude, final double declination) {
        return elevation(latitude, declination, 0.0);
    }

    /** Daily mean insolation on horizontal ground, in W/m²; never negative. */
    public static double dailyInsolation(final double latitude, final double declination) {
        final double h0 = crossingHourAngle(latitude, declination, 0.0) * RAD;
        final double phi = latitude * RAD;
        final double delta = declination * RAD;
        // Daily mean insolation on flat ground, S/π·(H0 sinφ sinδ + cosφ cosδ sin H0), with H0 in
        // radians.
        final double q = SOLAR_CONSTANT / Math.PI * (h0 * Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.sin(h0));
        return Math.max(0.0, q);
    }

    /** Seasonal lag in years, from maritime at continentality 0 to continental at 1. */
    public static double lagYears(final double continentality) {
        final double c = Math.clamp(continentality, 0.0, 1.0);
        // This runs from 1/8 year at continentality 0 down to 1/12 year at continentality 1.
        return MARITIME_LAG + (CONTINENTAL_LAG - MARITIME_LAG) * c;
    }

    /**
     * Seasonal surface-temperature anomaly in degC at {@code latitude} on day {@code dayOfYear} of a
     * {@code yearDays} year: sine-shaped, +/-6 degC maritime to +/-20 continental before tilt and
     * latitude scale it, delayed by {@link #lagYears}.
     */
    public static double seasonalAnomalyC(
            final double tilt,
            final int yearDays,
            final double latitude,
            final double dayOfYear,
            final double continentality) {
        // Zero tilt also makes the tilt ratio below meaningless, so it returns before computing
        // it.
        if (tilt <= 0.0) {
            return 0.0;
        }
        final double c = Math.clamp(continentality, 0.0, 1.0);
        final double s = Math.sin(latitude * RAD);
        // The sin·|sin| term changes sign with the hemisphere, so the south has its summer anomaly
        // half a year later. At latitude 30 on Earth tilt with c = 0 the swing is 6·0.25 = 1.5
        // degC.
        final double swing = (MARITIME_SWING_C + (CONTINENTAL_SWING_C - MARITIME_SWING_C) * c)
                * s * Math.abs(s) * effectiveTilt(tilt, latitude)
                / EARTH_TILT;
        // dayOfYear/yearDays is not folded, so the day should already be within the year.
        return swing * Math.sin(2 * Math.PI * (dayOfYear / yearDays - lagYears(c)));
    }

    /**
     * A unit sine with hemispheres swapped, peaking a quarter year plus the lag into the year.
     */
    public static double seasonalCycle(final double latitude, final double yearFraction, final double lagYears) {
        final double f = hemisphereFraction(latitude, yearFraction);
        return Math.sin(2 * Math.PI * (f - lagYears));
    }

    public static double seasonalPeak(final double latitude, final double yearFraction, final double lagYears) {
        // The same cycle rescaled into [0, 1].
        return 0.5 * (1 + seasonalCycle(latitude, yearFraction, lagYears));
    }

    /** Year fraction as the hemisphere feels it: the south runs half a year apart. */
    private static double hemisphereFraction(final double latitude, final double yearFraction) {
        final double f = (latitude < 0.0 ? yearFraction + 0.5 : yearFraction);
        // Adding 0.5 can round f - floor(f) up to exactly 1, which this maps to 0.
        return f - Math.floor(f) >= 1.0 ? 0.0 : f - Math.floor(f);
    }

    /**
     * Seasonal amplitude in {@code [0, 1]}: |sin latitude| times the effective tilt as a share of the
     * planet's tilt; 0 without tilt.
     */
    public static double seasonality(final double tilt, final double latitude) {
        return tilt <= 0.0
                ? 0.0
                : Math.abs(Math.sin(latitude * RAD)) * effectiveTilt(tilt, latitude) / tilt;
    }
}
