/*
 * Each glyph carries a kind that Spell.valid checks for order, an Arcana requirement that
 * Spell.arcanaNeeded takes the maximum of, and a tuft cost that Spell.baseCost sums. Kind, arcana
 * and cost are package-private, so only the magic package reads them, while the colour is public.
 */
package com.melnevex.adventure.magic;

/**
 * The words a {@link Spell} is written in. A spell opens with one form glyph (how it reaches),
 * then effect glyphs (what it does), each of which may be followed by modifier glyphs.
 */
public enum Glyph {
    // Forms.
    SELF(Kind.FORM, 0, 2, 0xFFFFFF),
    TOUCH(Kind.FORM, 0, 3, 0xFFFFFF),
    BOLT(Kind.FORM, 2, 5, 0xFFFFFF),
    BURST(Kind.FORM, 5, 8, 0xFFFFFF),
    // Effects.
    HARM(Kind.EFFECT, 0, 6, 0xFFB0203A),
    HEAL(Kind.EFFECT, 0, 8, 0xFF4FD66B),
    IGNITE(Kind.EFFECT, 2, 6, 0xFFFF7A1A),
    FREEZE(Kind.EFFECT, 2, 6, 0xFF8FE3FF),
    PUSH(Kind.EFFECT, 1, 4, 0xFFD8D8D8),
    PULL(Kind.EFFECT, 3, 5, 0xFF9A8CFF),
    LIFT(Kind.EFFECT, 4, 6, 0xFFF2F2A0),
    LIGHT(Kind.EFFECT, 0, 3, 0xFFFFF1A8),
    SHIELD(Kind.EFFECT, 4, 8, 0xFFFFD23F),
    HASTE(Kind.EFFECT, 3, 6, 0xFF5FE0C8),
    GROW(Kind.EFFECT, 1, 5, 0xFF6FBF3A),
    BREAK(Kind.EFFECT, 5, 8, 0xFF8A6A4A),
    BLINK(Kind.EFFECT, 8, 12, 0xFFB66BFF),
    // Modifiers.
    /** Widens a burst by two blocks of radius. */
    WIDEN(Kind.MODIFIER, 3, 4, 0),
    /** Raises the power of the effect it follows by half. */
    EMPOWER(Kind.MODIFIER, 4, 5, 0),
    /** Lengthens the effect it follows by half. */
    EXTEND(Kind.MODIFIER, 2, 3, 0);

    /**
     * Kind decides placement: a valid spell has exactly one FORM, first, and Spell.steps folds
     * each MODIFIER into the EFFECT before it.
     */
    enum Kind { FORM, EFFECT, MODIFIER }

    private final Kind kind;
    private final int arcana;
    private final float cost;
    private final int color;

    /**
     * Arguments run kind, Arcana level needed, tuft cost, colour; BLINK, for example, needs Arcana
     * 8 and adds 12 tuft.
     */
    Glyph(Kind kind, int arcana, float cost, int color) {
        this.kind = kind;
        this.arcana = arcana;
        this.cost = cost;
        this.color = color;
    }

    Kind kind() {
        return kind;
    }

    /** The Arcana level needed to write this glyph into a cast. */
    int arcana() {
        return arcana;
    }

    /** The tuft this glyph adds to a spell's base cost. */
    float cost() {
        return cost;
    }

    /** The effect's colour, ARGB. */
    public int color() {
        return color;
    }
}
