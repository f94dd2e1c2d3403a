/*
 * Holds an immutable glyph list and derives everything from it on demand: valid checks the order,
 * steps folds modifiers into per-effect power and duration, and baseCost and arcanaNeeded
 * summarise cost and requirement. Nothing is cached, so each call walks the list again.
 */
package com.melnevex.adventure.magic;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A spell program: when it fires and the glyphs it is written in. The first glyph is the form;
 * every effect glyph makes one {@link Step}, strengthened or lengthened by the modifiers that
 * follow it. {@link SpellCaster} plays it out.
 */
public record Spell(Trigger trigger, List<Glyph> glyphs) {

    /** When a spell fires. */
    public enum Trigger { CAST }

    /** One effect of the program, at its power and duration (1 is the plain strength). */
    public record Step(Glyph effect, double power, double duration) {
    }

    public Spell {
        // Copying keeps the record unchanged even if the caller later edits the list it passed;
        // List.copyOf also rejects null elements.
        glyphs = List.copyOf(glyphs);
    }

    public static Spell of(Trigger trigger, Glyph... glyphs) {
        return new Spell(trigger, List.of(glyphs));
    }

    /**
     * A spell is castable when it opens with a form, holds no second form, has at least one
     * effect, and no power or length modifier stands before the first effect.
     */
    public boolean valid() {
        if (glyphs.isEmpty() || glyphs.getFirst().kind() != Glyph.Kind.FORM) {
            return false;
        }
        boolean effect = false;
        // The form is already checked, so the scan starts at the second glyph; a one-glyph spell
        // gives an empty view and fails for lack of an effect.
        for (Glyph g : glyphs.subList(1, glyphs.size())) {
            switch (g.kind()) {
                case FORM -> {
                    return false;
                }
                case EFFECT -> effect = true;
                case MODIFIER -> {
                    // WIDEN alone may come before the first effect, since it widens the form
                    // rather than an effect; EMPOWER or EXTEND there makes the spell invalid.
                    if (!effect && g != Glyph.WIDEN) {
                        return false;
                    }
                }
            }
        }
        return effect;
    }

    /** The form glyph, or null when the spell does not open with one. */
    public @Nullable Glyph form() {
        return glyphs.isEmpty() || glyphs.getFirst().kind() != Glyph.Kind.FORM ? null : glyphs.getFirst();
    }

    /** How many times the spell is widened. */
    public int widen() {
        // Counts every WIDEN wherever it stands, so two of them give 2.
        return (int) glyphs.stream().filter(g -> g == Glyph.WIDEN).count();
    }

    /** The effects in order, each with the power and duration its following modifiers give. */
    public List<Step> steps() {
        List<Step> steps = new ArrayList<>();
        // The step being built is flushed when the next effect arrives and once more after the
        // loop; BOLT, HARM, EMPOWER, EMPOWER, HEAL, EXTEND gives HARM at power 2.0 and HEAL at
        // duration 1.5.
        Glyph effect = null;
        double power = 1;
        double duration = 1;
        for (Glyph g : glyphs) {
            if (g.kind() == Glyph.Kind.EFFECT) {
                if (effect != null) {
                    steps.add(new Step(effect, power, duration));
                }
                effect = g;
                power = 1;
                duration = 1;
            } else if (g == Glyph.EMPOWER && effect != null) {
                power += 0.5;
            } else if (g == Glyph.EXTEND && effect != null) {
                duration += 0.5;
            }
        }
        if (effect != null) {
            steps.add(new Step(effect, power, duration));
        }
        return steps;
    }

    /** The tuft a cast costs before Arcana's discount: the sum of its glyphs. */
    public float baseCost() {
        // Form and modifiers count too: BOLT, HARM, EMPOWER costs 5 + 6 + 5 = 16.
        float cost = 0;
        for (Glyph g : glyphs) {
            cost += g.cost();
        }
        return cost;
    }

    /** The Arcana level the hardest glyph needs. */
    public int arcanaNeeded() {
        // Starts at 0, so an empty spell needs level 0.
        int need = 0;
        for (Glyph g : glyphs) {
            need = Math.max(need, g.arcana());
        }
        return need;
    }
}
