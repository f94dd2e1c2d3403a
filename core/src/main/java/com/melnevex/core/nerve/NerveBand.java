/*
 * Splits Nerve points into four bands that run from best to worst. The declaration order sets both
 * the lookup order and the severity comparisons.
 */
package com.melnevex.core.nerve;

import java.util.List;
import java.util.Locale;

/**
 * The bands of Nerve, by points out of 100, from steady down to overwhelmed. Later bands are
 * worse.
 */
public enum NerveBand {
    STEADY(70, 100),
    UNEASY(40, 69),
    FRAYING(1, 39),
    OVERWHELMED(0, 0);

    /** Every band, best first. */
    public static final List<NerveBand> VALUES = List.of(values());

    private final int from;
    private final int to;

    NerveBand(int from, int to) {
        this.from = from;
        this.to = to;
    }

    /** The lowest points in the band. */
    public int from() {
        return from;
    }

    /** The highest points in the band. */
    public int to() {
        return to;
    }

    public String langKey() {
        return "nerve.melnevex_core.band." + name().toLowerCase(Locale.ROOT);
    }

    /** Whether this band is {@code other} or worse. */
    public boolean atLeast(NerveBand other) {
        // Severity is the declaration order, so reordering the constants changes what atLeast and
        // BandChanged.worse return.
        return ordinal() >= other.ordinal();
    }

    /** The band {@code points} fall in. */
    public static NerveBand of(int points) {
        // Bands are tried best first, and the first whose lower bound is met wins. For 55, STEADY
        // needs 70 and fails, then UNEASY needs 40 and matches. Points above 100 give STEADY.
        for (NerveBand band : VALUES) {
            if (points >= band.from) {
                return band;
            }
        }
        // Negative points match no band and end up here.
        return OVERWHELMED;
    }
}
