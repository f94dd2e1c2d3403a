/*
 * Describes a planet's seasonal orbit and turns clock time into a year fraction, a solar
 * declination and a seasonal temperature anomaly. The active tilt is what goes to Seasons, so
 * switching seasons off zeroes the tilt without losing the stored value. The `with` methods return
 * changed copies for editing.
 */
package com.melnevex.core.time;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A planet's orbit as the calendar sees it: whether it has seasons, its axial tilt in degrees, and the
 * length of its year in days.
 */
public record Orbit(boolean seasons, float tilt, int yearDays) {
    /** Earth-like seasons over the default twelve-month year. */
    public static final Orbit DEFAULT = new Orbit(true, (float) Seasons.EARTH_TILT, Seasons.DEFAULT_YEAR_DAYS);

    /** No seasons at all. */
    public static final Orbit NONE = new Orbit(false, 0.0f, Seasons.DEFAULT_YEAR_DAYS);

    /**
     * Serialised with the fields seasons, tilt and year_days, and all three are required.
     */
    public static final Codec<Orbit> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("seasons").forGetter(Orbit::seasons),
            Codec.FLOAT.fieldOf("tilt").forGetter(Orbit::tilt),
            Codec.INT.fieldOf("year_days").forGetter(Orbit::yearDays)
    ).apply(i, Orbit::new));

    /** Whether the seasons run. */
    public boolean active() {
        return seasons;
    }

    /** The tilt that drives the seasons: the tilt while they run, otherwise 0. */
    public float activeTilt() {
        return active() ? tilt : 0.0f;
    }

    /** The share of the year passed at the clock time, in [0, 1). */
    public double yearFraction(long clockTicks) {
        // The year is held to at least one day, so a zero or negative year_days cannot divide by
        // zero; the long cast keeps long years from overflowing int.
        long year = (long) Math.max(1, yearDays) * DayClock.DAY_TICKS;
        // Example: with 10 days a year is 240000 ticks, so clock 60000 gives 0.25; negative clocks
        // wrap to the end of the year.
        return Math.floorMod(clockTicks, year) / (double) year;
    }

    /** The sun's declination seen from the latitude at the clock time, in degrees. */
    public double declination(double latitude, long clockTicks) {
        return Seasons.declination(activeTilt(), latitude, yearFraction(clockTicks));
    }

    /** The seasonal temperature anomaly in degC; 0 without seasons. */
    public double seasonalAnomalyC(double latitude, double dayOfYear, double continentality) {
        // yearDays is passed as stored here, not held to one as it is in yearFraction.
        return Seasons.seasonalAnomalyC(activeTilt(), yearDays, latitude, dayOfYear, continentality);
    }

    public Orbit withSeasons(boolean value) {
        return new Orbit(value, tilt, yearDays);
    }

    public Orbit withTilt(float value) {
        return new Orbit(seasons, value, yearDays);
    }

    public Orbit withYearDays(int value) {
        return new Orbit(seasons, tilt, value);
    }
}
