/*
 * Supplies the season the weather model reads, querying its orbit and day suppliers on every call
 * so a change in what they return takes effect at once. With an inactive orbit beltShiftDeg
 * returns zero and fill leaves the point untouched.
 */
package com.melnevex.environment.weather.model;

import com.melnevex.core.time.Orbit;
import com.melnevex.core.time.Seasons;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/**
 * The season the weather feels: an orbit and the day of the year, read live through suppliers.
 * Without an active orbit nothing shifts.
 */
public final class AirSeason {
    /** How far the convective belt follows the sun over land, and over sea. */
    private static final double LAND_FOLLOW = 0.6;
    private static final double SEA_FOLLOW = 0.25;

    private Supplier<Orbit> orbit = () -> Orbit.NONE;
    private DoubleSupplier dayOfYear = () -> 0;

    /** Reads the orbit and day from these suppliers from now on. */
    public void set(Supplier<Orbit> orbit, DoubleSupplier dayOfYear) {
        this.orbit = orbit;
        this.dayOfYear = dayOfYear;
    }

    /** Pins the season to one orbit and day. */
    public void fixed(Orbit orbit, double dayOfYear) {
        set(() -> orbit, () -> dayOfYear);
    }

    public Orbit orbit() {
        Orbit o = orbit.get();
        // A supplier that returns null is read as no orbit rather than failing.
        return o == null ? Orbit.NONE : o;
    }

    public double dayOfYear() {
        return dayOfYear.getAsDouble();
    }

    public boolean active() {
        return orbit().active();
    }

    /**
     * Degrees the convective belt moves toward the summer hemisphere, more over land (share
     * {@code land}) than over sea; zero without a season.
     */
    public double beltShiftDeg(double land) {
        Orbit o = orbit();
        if (!o.active()) return 0;
        double subsolar = Seasons.declination(o.tilt(), Seasons.yearFraction(dayOfYear(), o.yearDays()));
        // The follow fraction runs linearly from SEA_FOLLOW at land 0 to LAND_FOLLOW at land 1;
        // for example a 20 degree declination at land share 0.5 gives 20 x (0.25 + 0.35 x 0.5) =
        // 8.5 degrees.
        return subsolar * (SEA_FOLLOW + (LAND_FOLLOW - SEA_FOLLOW) * Periodic.unit(land));
    }

    /** Adds the seasonal anomalies at row {@code z} of a world {@code depth} deep to a point. */
    public void fill(AirPoint out, double z, int depth) {
        Orbit o = orbit();
        if (!o.active()) return;
        double latitude = Seasons.latitude(z, depth);
        double day = dayOfYear();
        // The third argument is the land share, so air over open sea gets exactly the sea anomaly,
        // while seaC always uses share 0.
        double air = o.seasonalAnomalyC(latitude, day, 1 - Periodic.unit(out.sea));
        double sea = o.seasonalAnomalyC(latitude, day, 0);
        out.airC += air;
        out.seaC += sea;
        // Adds rather than sets, so it must run once on a freshly blended point.
        out.seasonC += air;
    }
}
