/*
 * Pure functions turning resistance points into a block check, a force multiplier, a rounded
 * percentage, a temperature widening and an outcome; nothing here reads the world.
 */
package com.melnevex.core.resist;

/**
 * The arithmetic of resistance points.
 *
 * <p>Positive points soften an ailment with diminishing returns (100 points halve it); negative
 * points worsen it linearly (-100 points double it). An ailment with a strength is blocked
 * outright once the points reach that strength.</p>
 */
public final class ResistMath {

    /** Points at which the softening reaches one half. */
    public static final double HALF_AT = 100.0;

    /** Degrees of temperature tolerance gained per thermal point. */
    public static final double DEGREES_PER_POINT = 0.2;

    /** How a resistance met an ailment. */
    public enum Outcome {
        /** No resistance either way. */
        NONE,
        /** Softened, but not blocked. */
        RESISTED,
        /** Blocked outright. */
        IMMUNE,
        /** Negative resistance: the ailment hits harder. */
        WORSENED
    }

    /** Whether {@code points} of resistance block an ailment of {@code strength}. */
    public static boolean blocks(double points, double strength) {
        // Inclusive: points equal to the strength already block. Against an infinite strength, as
        // an unblockable rule gives, no finite points ever block.
        return points >= strength;
    }

    /** The multiplier {@code points} put on an ailment's force: below 1 resists, above 1 worsens. */
    public static double factor(double points) {
        // Positive points: 100 give 100 / 200 = 0.5 and 300 give 100 / 400 = 0.25, approaching but
        // never reaching 0. Negative points: -50 give 1 + 50 / 100 = 1.5. Zero gives exactly 1 on
        // either branch.
        return points >= 0 ? HALF_AT / (HALF_AT + points) : 1.0 + (-points) / HALF_AT;
    }

    /** The share taken off in whole percent; negative when the ailment is made stronger. */
    public static int percent(double points) {
        // 100 points give round((1 - 0.5) * 100) = 50, and -50 points give (1 - 1.5) * 100 = -50.
        return (int) Math.round((1.0 - factor(points)) * 100.0);
    }

    /** How far thermal resistance widens the span of bearable temperature, in degrees. */
    public static double widenDegrees(double thermal) {
        // 25 thermal points widen each end by 5 degrees; negative points give a negative widening.
        return thermal * DEGREES_PER_POINT;
    }

    /** The outcome of {@code points} against an ailment of {@code strength}. */
    public static Outcome outcome(double points, double strength) {
        // The block test comes first, so reaching the strength is IMMUNE no matter the sign; a
        // strength of zero or less makes even a zero-point holder immune.
        if (blocks(points, strength)) return Outcome.IMMUNE;
        if (points > 0) return Outcome.RESISTED;
        if (points < 0) return Outcome.WORSENED;
        return Outcome.NONE;
    }

    private ResistMath() {}
}
