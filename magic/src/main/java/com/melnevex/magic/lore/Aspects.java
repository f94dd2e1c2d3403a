package com.melnevex.magic.lore;

import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * What each effect glyph leans on: a vector over the {@link Aspect}s, one value per aspect.
 *
 * <p>Effects without an entry resolve to the all-zero vector. Values lie in {@code [-3, +3]}.
 */
public final class Aspects {

    /** A glyph and how hard it leans, once its dose has been counted into it. */
    public record Lean(Glyph glyph, double[] values) {
        /** This lean on one aspect — {@code 0} for an aspect the glyph never touches. */
        public double on(Aspect a) {
            // Indexed by ordinal, so values must be in Aspect declaration order and at least COUNT
            // long.
            return values[a.ordinal()];
        }
    }

    /** What an effect glyph with no entry of its own leans on. */
    private static final int[] NONE = new int[Aspect.COUNT];

    /**
     * Each effect's vector, by its path in the {@code melnevex_magic} namespace. The spell's dose
     * is not part of these values; it is multiplied in by {@link #leans(Spell)}.
     */
    private static final Map<String, int[]> TABLE = Map.ofEntries(
            Map.entry("harm", v(0, 1, -2, 0, 0, 0)),
            Map.entry("heal", v(0, 0, 2, 1, 0, 0)),
            Map.entry("light", v(1, 0, 0, 0, 0, 2)),
            Map.entry("shield", v(0, 0, 0, 0, 2, 1)),
            Map.entry("pry", v(0, 1, 0, 0, -2, 0)),
            Map.entry("settle", v(0, -2, 0, 0, -1, 0)),
            Map.entry("sense", v(0, 0, 0, 0, 1, 1)),
            Map.entry("heave", v(0, 2, 0, 0, 3, 0)),
            Map.entry("draw", v(-1, -2, 0, 0, 0, 0)),
            Map.entry("soak", v(-1, 0, 1, -1, 0, 0)),
            Map.entry("surge", v(-1, 3, 0, 0, 0, 0)),
            Map.entry("kindle", v(3, 0, -1, 0, 0, 0)),
            Map.entry("freeze", v(-3, 0, 0, -1, 0, 0)),
            Map.entry("smelt", v(2, 0, 0, 0, 1, 0)),
            Map.entry("warm", v(2, 0, 0, 0, 0, 1)),
            Map.entry("gust", v(-1, 2, 0, 0, 0, 0)),
            Map.entry("draft", v(0, -2, 0, 0, -1, 0)),
            Map.entry("breathe", v(0, -1, 1, 0, 0, 0)),
            Map.entry("bubble", v(0, 0, 1, 0, 1, 0)),
            Map.entry("shock", v(1, 0, -1, 2, 0, 0)),
            Map.entry("charge", v(1, 0, 0, 1, 0, 0)),
            Map.entry("ground", v(0, 0, 0, -1, 1, 0)),
            Map.entry("lodestone", v(0, -2, 0, 0, 1, 0)),
            Map.entry("call_lightning", v(2, 1, 0, 2, 0, 0)),
            Map.entry("blink", v(0, 1, 0, 0, -2, 0)),
            Map.entry("weightless", v(0, -1, 0, 0, -2, 0)),
            Map.entry("swap", v(0, 1, 0, 0, -1, -1)),
            Map.entry("quicken", v(0, 0, -1, 3, 0, 0)),
            Map.entry("lag", v(0, 0, 0, -3, 0, 0)),
            Map.entry("recall", v(0, 0, 1, -2, 0, 0)),
            Map.entry("stasis", v(0, 0, 0, -3, 1, 0)),
            Map.entry("hold", v(0, 0, 0, 0, -2, 0)),
            Map.entry("veil", v(0, 0, 0, 0, -1, -1)),
            Map.entry("suppress", v(0, 0, 0, -1, 0, -1)),
            Map.entry("hollow", v(0, 0, 0, 0, -3, 0)),
            Map.entry("bless", v(0, 0, 1, 0, 0, 2)),
            Map.entry("cleanse", v(1, 0, 0, 0, 0, 2)),
            Map.entry("ask_the_dead", v(0, 0, -1, 0, 0, -1)),
            Map.entry("raise", v(0, 1, -2, 0, 0, 0)),
            Map.entry("drain", v(0, 0, -3, -1, 0, 0)),
            Map.entry("rupture", v(0, 2, -2, 0, 0, 0)),
            Map.entry("sicken", v(0, 0, -2, 1, 0, 0)),
            Map.entry("culture", v(0, 0, 2, 1, 0, 0)),
            Map.entry("phage", v(0, 0, 2, 0, 0, -1)),
            Map.entry("grow", v(0, 0, 2, 1, 0, 0)),
            Map.entry("hex", v(0, 0, 0, -1, 0, -2)),
            Map.entry("unravel", v(0, 0, 0, 0, -1, -1)),
            Map.entry("soothe", v(0, 0, 0, 0, 0, 3)),
            Map.entry("rally", v(1, 0, 0, 0, 0, 2)),
            Map.entry("dread", v(0, 1, 0, 0, 0, -3)),
            Map.entry("beguile", v(0, -1, 0, 0, 0, 2)),
            Map.entry("unnerve", v(0, 0, 0, 0, 0, -2)),
            Map.entry("command", v(0, 1, 0, 0, 0, -1)),
            Map.entry("send", v(0, 0, 0, 0, 0, 1)),
            Map.entry("lull", v(0, 0, 0, -2, 0, 1)),
            Map.entry("ward", v(0, 0, 0, 0, 1, 1)),
            Map.entry("call", v(1, 0, 1, 0, 0, -1)),
            Map.entry("bind", v(0, 0, 0, 0, 2, -1)),
            Map.entry("banish", v(0, 1, 0, 0, -1, 0)),
            Map.entry("glimpse", v(0, 0, 0, 0, -1, -1)),
            Map.entry("unfold", v(0, 0, 0, 0, -2, 0)),
            Map.entry("commune", v(0, 0, 0, 0, 0, -2)));

    private Aspects() {}

    /** One effect's vector, in {@link Aspect} order. */
    private static int[] v(int heat, int motion, int life, int tempo, int form, int spirit) {
        return new int[] {heat, motion, life, tempo, form, spirit};
    }

    /**
     * What a glyph leans on, or all zeroes when it is not an effect, not in this mod's namespace,
     * or has no entry in the table. Always a fresh copy.
     */
    public static int[] of(Glyph glyph) {
        // Non-effect glyphs return zeros rather than failing, so every glyph has a vector.
        if (!glyph.isEffect()) return NONE.clone(); // meaningless on these; keep it total
        Identifier id = glyph.id();
        if (!"melnevex_magic".equals(id.getNamespace())) return NONE.clone(); // other namespaces have no entries
        // Cloned so callers can write to the result without changing the table.
        return TABLE.getOrDefault(id.getPath(), NONE).clone();
    }

    /** A copy of the vector for a raw effect path, or {@code null} when the table has no entry. */
    public static int[] ofPath(String path) {
        int[] v = TABLE.get(path);
        // Unlike of, an unknown path gives null rather than zeros.
        return v == null ? null : v.clone();
    }

    /** Whether this glyph leans on any aspect at all. */
    public static boolean leans(Glyph glyph) {
        for (int x : of(glyph)) if (x != 0) return true;
        return false;
    }

    /** Each step's effect with its dose <em>counted in</em> — power × its vector. */
    public static List<Lean> leans(Spell spell) {
        List<Lean> out = new ArrayList<>();
        for (Spell.Step step : spell.steps()) {
            int[] base = of(step.effect());
            double p = step.power();
            double[] v = new double[Aspect.COUNT];
            // Example: a step with power 1.5 on a (3, 0, -1, 0, 0, 0) effect gives (4.5, 0, -1.5,
            // 0, 0, 0).
            for (int i = 0; i < v.length; i++) v[i] = base[i] * p;
            // Non-effect steps still add a lean, with all values zero.
            out.add(new Lean(step.effect(), v));
        }
        return out;
    }

    /** What the spell leans on and how far, summed across all its steps. */
    public static double[] sum(Spell spell) {
        double[] out = new double[Aspect.COUNT];
        // Plus and minus leans on the same aspect cancel in the sum.
        for (Lean l : leans(spell)) for (int i = 0; i < out.length; i++) out[i] += l.values()[i];
        return out;
    }

    /** Every effect path the table names. */
    public static Set<String> paths() {
        // Unmodifiable view of the table's keys.
        return TABLE.keySet();
    }
}
