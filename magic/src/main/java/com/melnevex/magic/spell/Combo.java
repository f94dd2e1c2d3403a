/*
 * A registry of effect pairs. register adds to a shared list, and of() finds the first registered
 * combo whose form opens the spell and whose two halves both appear among its steps. consumes and
 * leads then let pricing and readouts hand the pair to its first half and leave the other half
 * blank.
 */
package com.melnevex.magic.spell;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Quote;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Two effects that, on one form, work as one: the pair is priced and cast
 * once, by the half that comes first in the spell (the lead); the other half
 * does nothing on its own.
 *
 * @param id        the combo's id
 * @param form      the form it takes
 * @param first     one half
 * @param partner   the other half
 * @param behaviour what the pair does
 */
public record Combo(String id, Supplier<Glyph> form, Supplier<Glyph> first, Supplier<Glyph> partner,
        Behaviour behaviour) {

    /** What a combo does in place of its two halves. */
    public interface Behaviour {
        /** The pair's estimate, quoted at the lead. */
        Quote quote(Place place, Spell spell, Spell.Step lead, double power);

        /** Cast the pair, at the lead. */
        void cast(CastContext ctx, Targets targets, Spell.Step lead, double power);

        /** The readout of the pair's magnitude. */
        String amount(Spell spell, Spell.Step lead, double power);
    }

    /**
     * Copy-on-write, so lookups iterate a snapshot even while a registration adds to the list.
     */
    private static final List<Combo> ALL = new CopyOnWriteArrayList<>();

    /** Register a combo; it is never removed. */
    public static void register(Combo combo) {
        ALL.add(combo);
    }

    /** The combo {@code spell} makes: its form, and both halves among its steps. Null if none. */
    public static @Nullable Combo of(Spell spell) {
        Glyph form = spell.form();
        if (form == null) return null;
        for (Combo c : ALL) {
            // The form and the halves are matched by identity of the resolved glyphs. The halves
            // may sit anywhere among the steps and in either order, and if first and partner are
            // the same glyph, one step satisfies both.
            if (c.form.get() != form) continue;
            boolean a = false, b = false;
            for (Spell.Step s : spell.steps()) {
                a |= s.effect() == c.first.get();
                b |= s.effect() == c.partner.get();
            }
            if (a && b) return c;
        }
        return null;
    }

    /** Whether this step is one of the pair's halves. */
    public boolean consumes(Spell.Step step) {
        return step.effect() == first.get() || step.effect() == partner.get();
    }

    /** Whether this step is the lead: the first of the pair's halves in the spell. */
    public boolean leads(Spell spell, Spell.Step step) {
        for (Spell.Step s : spell.steps()) {
            // The first step that is either half decides: if the partner comes before first, the
            // partner leads; a spell with neither half returns false.
            if (consumes(s)) return s == step;
        }
        return false;
    }
}
