package com.melnevex.magic.lore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A ley resonance: an aspect pattern, plus what it does when a cast reaches it.
 * <p>
 * A pattern is a set of signed bars — at least this much, of that aspect, in that
 * direction. Sums are signed, so a sentence can fall short on one aspect while holding
 * another to spare.
 */
public record Resonance(String id, int[] pattern, Effect effect) {

    /** {@code resonance.melnevex_magic.<id>} — the name of this resonance. */
    public String langKey() {
        return "resonance.melnevex_magic." + id;
    }

    /**
     * Whether a sentence answers this resonance: its sum meets every bar, and at least two
     * distinct glyphs push toward the pattern.
     */
    public boolean matches(double[] sum, List<Aspects.Lean> leans) {
        // The tiny tolerance lets a sum that meets a bar exactly pass despite floating-point
        // error. A single glyph, however strong, never fires a resonance.
        return shortfall(sum) <= 1e-9 && pushers(leans) >= 2;
    }

    /**
     * How far the sum falls short of the bars in total. For each bar, only force in the
     * bar's direction counts; force the other way deepens the shortfall.
     */
    public double shortfall(double[] sum) {
        double lack = 0;
        for (Aspect a : Aspect.VALUES) {
            int need = pattern[a.ordinal()];
            if (need == 0) {
                continue;
            }
            // Force against the bar counts negatively. Example: need −2 with sum +1 gives toward
            // −1, so the lack is 3.
            double toward = sum[a.ordinal()] * Math.signum(need);
            lack += Math.max(0, Math.abs(need) - toward);
        }
        return lack;
    }

    /**
     * How many distinct glyphs lean in the direction of at least one of this pattern's bars.
     */
    public int pushers(List<Aspects.Lean> leans) {
        Set<Object> glyphs = new HashSet<>();
        for (Aspects.Lean l : leans) {
            for (Aspect a : Aspect.VALUES) {
                int need = pattern[a.ordinal()];
                // Only the direction of a lean counts here, not its size; each glyph counts once.
                if (need != 0 && l.on(a) * Math.signum(need) > 0) {
                    glyphs.add(l.glyph());
                    break;
                }
            }
        }
        return glyphs.size();
    }

    public boolean uses(Aspect aspect) {
        return pattern[aspect.ordinal()] != 0;
    }

    @FunctionalInterface
    public interface Effect {
        void go(Resonances.Hit hit);
    }
}
