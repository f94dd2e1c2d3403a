/*
 * Records one check's points, strength and outcome, from which blocked and factor are derived.
 */
package com.melnevex.core.resist;

/**
 * One resistance check: the holder's points against an ailment's strength.
 *
 * @param resistance the resistance that was checked
 * @param value      the holder's points
 * @param strength   the ailment's strength at its level
 * @param outcome    how it went
 */
public record Resisted(ResistKind resistance, double value, double strength, ResistMath.Outcome outcome) {

    /** A check with no resistance at all. */
    public static Resisted none(ResistKind resistance, double strength) {
        return new Resisted(resistance, 0.0, strength, ResistMath.Outcome.NONE);
    }

    /** Whether the ailment was kept off entirely. */
    public boolean blocked() {
        return outcome == ResistMath.Outcome.IMMUNE;
    }

    /** The multiplier on the ailment's force: zero when blocked. */
    public double factor() {
        // A blocked check gives 0 whatever the points; otherwise it follows ResistMath.factor, so
        // 50 points give 100 / 150, about 0.67.
        return blocked() ? 0.0 : ResistMath.factor(value);
    }
}
