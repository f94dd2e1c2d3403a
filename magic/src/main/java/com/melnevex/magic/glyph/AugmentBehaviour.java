/*
 * Holds an augment glyph's numbers, built by one of two factories: one for the form, which adds
 * reach and keeps every multiplier at a neutral 1.0, and one for the effect, which adds no reach
 * and takes the given multipliers. The onForm flag is what Glyph.augmentsForm reads to tell which
 * of the two the augment alters.
 */
package com.melnevex.magic.glyph;

/**
 * Runtime face of an augment glyph: it alters the form before it (reach) or
 * the effect before it (power, duration and a cost multiplier).
 *
 * @param onForm   whether it alters the form rather than an effect
 * @param reach    reach added to the form
 * @param power    multiplier on the effect's power
 * @param duration multiplier on the effect's duration
 * @param cost     multiplier on the effect's cost
 */
public record AugmentBehaviour(boolean onForm, int reach, double power, double duration, double cost)
        implements GlyphBehaviour {

    /** An augment of the form, adding {@code reach}. */
    public static AugmentBehaviour form(int reach) {
        return new AugmentBehaviour(true, reach, 1.0, 1.0, 1.0);
    }

    /** An augment of the effect before it: power and duration multiplied, and the cost by {@code cost}. */
    public static AugmentBehaviour effect(double power, double duration, double cost) {
        // Reach is fixed at 0 here, so an effect augment never widens the form.
        return new AugmentBehaviour(false, 0, power, duration, cost);
    }

    @Override
    public Glyph.Kind kind() {
        return Glyph.Kind.AUGMENT;
    }
}
