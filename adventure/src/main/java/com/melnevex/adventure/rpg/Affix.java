/*
 * Each affix is one bit of an int mask at its declaration ordinal, so of and MobInfo.has read a
 * mask by the same rule.
 */
package com.melnevex.adventure.rpg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The traits an elite mob can roll. Each takes one bit of {@link MobInfo#affixes()}; the effects
 * live where they bite ({@code MobScaling} for stats, {@code RpgEvents} for hits, deaths and
 * regeneration).
 */
public enum Affix {
    VOLATILE(0xFFFF6A3D),
    VENOMOUS(0xFF7FCF3A),
    VAMPIRIC(0xFFC8283C),
    REGENERATING(0xFFFF8FB1),
    JUGGERNAUT(0xFF9DA8B5),
    FROST(0xFF8FD8FF),
    ARMORED(0xFFB0A080),
    SWIFT(0xFF5BD67E),
    BRUTAL(0xFFD9762B);

    public static final Affix[] VALUES = values();

    private final int color;

    Affix(int color) {
        this.color = color;
    }

    /** This affix's bit in an affix mask. */
    public int bit() {
        // Reordering or inserting constants moves bits and changes what stored masks mean;
        // JUGGERNAUT, fifth, is 1 << 4 = 16.
        return 1 << ordinal();
    }

    public int color() {
        return color;
    }

    public String langKey() {
        return "affix.melnevex_adventure." + name().toLowerCase(Locale.ROOT);
    }

    /** The affixes a mask holds, in declaration order. */
    public static List<Affix> of(int mask) {
        List<Affix> out = new ArrayList<>();
        for (Affix affix : VALUES) {
            // Bits with no affix are ignored; a mask of 0b101 gives VOLATILE and VAMPIRIC.
            if ((mask & affix.bit()) != 0) {
                out.add(affix);
            }
        }
        return out;
    }
}
