/*
 * Decides where a cast lands through find, the one method every form must supply. Its defaults
 * cover the rest: showing nothing, adding no description arguments, carrying any effect and
 * leaving that effect's cost unscaled.
 */
package com.melnevex.magic.glyph;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.spell.Spell;

/** Runtime face of a form glyph: where a cast lands. */
public non-sealed interface FormBehaviour extends GlyphBehaviour {
    @Override
    default Glyph.Kind kind() {
        return Glyph.Kind.FORM;
    }

    /** The targets the cast reaches. */
    Targets find(CastContext ctx);

    /** Show the form in the world. Nothing by default. */
    default void show(CastContext ctx, Targets targets, int rgb) {
    }

    /** Arguments for the form's description text. None by default. */
    default Object[] words(Spell spell) {
        return new Object[0];
    }

    /** Whether this form can carry {@code effect} at all. Yes by default. */
    default boolean carries(Glyph effect) {
        // An override returning false bars that effect from being carried on this form.
        return true;
    }

    /** What carrying {@code effect} on this form multiplies its cost by. 1 by default. */
    default double costFactor(Glyph effect) {
        // Returning 2.0, for example, doubles the cost of the carried effect.
        return 1.0;
    }
}
