package com.melnevex.core.hazard;

/**
 * The hazard rolls, as pure functions of force and rating.
 *
 * <p>No {@code Level}, no {@code BlockState}: the caller turns world state into a force and this turns that into a
 * chance, so the tuning can be checked without booting a server.
 */
public final class HazardModel {
    /** The share of a block's wind rating at or below which a gust never breaks it. */
    public static final double WIND_SAFE_SHARE = 0.75;

    /** The exponent of the wind curve. */
    private static final double WIND_POWER = 6.0;

    /** The curve's value at {@link #WIND_SAFE_SHARE}, subtracted and rescaled away so the chance starts from 0 there. */
    private static final double WIND_FLOOR = Math.pow(WIND_SAFE_SHARE, WIND_POWER);

    private HazardModel() {}

    /**
     * Wind chance: 0 up to {@link #WIND_SAFE_SHARE} of the rating, rising steeply to certainty at the rating.
     */
    public static double windChance(double gustMs, double ratingMs) {
        // A gust that is zero, negative or NaN gives 0, and so does an infinite rating, which
        // marks a block the wind cannot break.
        if (!(gustMs > 0) || Double.isInfinite(ratingMs)) {
            return 0;
        }
        // This also keeps the division below away from a zero rating.
        if ((ratingMs <= 0) || (gustMs >= ratingMs)) {
            return 1; // no rating worth reading, or a gust that beats it
        }
        // Example: a gust at 0.9 of the rating gives a raw 0.531; the floor 0.75^6 is about 0.178;
        // the result is (0.531-0.178)/0.822, about 0.43.
        double raw = Math.pow(gustMs / ratingMs, WIND_POWER);
        // Below the safe share raw falls under the floor, and the max turns the negative result
        // into 0.
        return Math.max(0, (raw - WIND_FLOOR) / (1 - WIND_FLOOR));
    }

    /**
     * Shaking chance: rises from 0 one grade below the rating to certainty at the rating.
     */
    public static double shakeChance(double intensity, double rating) {
        if (!(intensity > 0) || Double.isInfinite(rating)) {
            return 0;
        }
        // Example: intensity 7 against rating 7 gives 1, against 7.5 gives 0.5, and against 8
        // gives 0.
        return clamp(intensity - (rating - 1));
    }

    /**
     * Water chance: the force, clamped to [0, 1], for blocks whose rating lets water take them, and 0 otherwise.
     */
    public static double waterChance(double force, HazardRating rating) {
        // Force is used directly as the chance, and NaN becomes 0.
        return rating.water() ? clamp(force) : 0;
    }

    /** The chance a block with this rating breaks to a hazard of this cause and force. */
    public static double chance(HazardCause cause, double force, HazardRating rating) {
        // The switch covers every cause and names no default, so a new HazardCause will not
        // compile until it has a case here.
        return switch (cause) {
            case WIND -> windChance(force, rating.windMs());
            case QUAKE -> shakeChance(force, rating.shaking());
            case WATER -> waterChance(force, rating);
        };
    }

    /**
     * Reduces a chance by a protection share in [0, 1]: no protection leaves it as it is, full protection makes it 0,
     * and anything between scales it linearly.
     */
    public static double shielded(double chance, double protection) {
        // A protection of zero, below zero or NaN leaves the chance unchanged.
        if (!(protection > 0)) {
            return chance;
        }
        return protection >= 1 ? 0 : chance * (1 - protection);
    }

    private static double clamp(double value) {
        // NaN is tested separately because a NaN compared with <= 0 is false and would otherwise
        // reach Math.min.
        return (value <= 0) || Double.isNaN(value) ? 0 : Math.min(1, value);
    }
}
