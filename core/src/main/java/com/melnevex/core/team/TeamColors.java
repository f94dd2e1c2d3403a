package com.melnevex.core.team;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;

/** The named colours teams can pick from, and parsing of a name or {@code #rrggbb}. */
public final class TeamColors {

    public record Named(String name, int rgb) {
    }

    /** In the order {@link #fresh} hands them out. */
    public static final List<Named> PALETTE = List.of(
            new Named("red", 0xff4d4d),
            new Named("orange", 0xff7a2c),
            new Named("yellow", 0xffe14d),
            new Named("lime", 0x9be34a),
            new Named("green", 0x2fb85a),
            new Named("teal", 0x3fd8b0),
            new Named("cyan", 0x4fe3f0),
            new Named("sky", 0x5fb8ff),
            new Named("blue", 0x4a6cff),
            new Named("violet", 0xb78cff),
            new Named("pink", 0xff7fc8),
            new Named("magenta", 0xe040e0),
            new Named("white", 0xf1e6d0),
            new Named("steel", 0xb4c2ce)
    );

    /** A team with no colour set takes this one. */
    public static final int DEFAULT = 0x5fb8ff;

    private TeamColors() {
    }

    /** A palette name, or {@code #rrggbb} for anyone who knows the colour they want. */
    public static OptionalInt parse(String text) {
        // Palette names match regardless of case or surrounding spaces.
        String s = text.strip().toLowerCase(Locale.ROOT);
        for (Named named : PALETTE) {
            if (named.name().equals(s)) {
                return OptionalInt.of(named.rgb());
            }
        }
        // The leading '#' is optional, so "ff0000" and "#FF0000" both parse.
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        // Exactly six hex digits are needed. With that length, parseInt cannot overflow and the
        // result always fits in 24 bits.
        if (s.length() != 6) {
            return OptionalInt.empty();
        }
        try {
            return OptionalInt.of(Integer.parseInt(s, 16));
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    /** What a colour is called, for something shown to a player. */
    public static String name(int rgb) {
        for (Named named : PALETTE) {
            // Alpha or high bits are ignored, so a colour still matches a palette entry whatever
            // sits above bit 23.
            if (named.rgb() == (rgb & 0xffffff)) {
                return named.name();
            }
        }
        return String.format(Locale.ROOT, "#%06x", rgb & 0xffffff);
    }

    /** The first palette colour not yet taken; once all are taken, cycles through the palette by count. */
    public static int fresh(Collection<Integer> taken) {
        for (Named named : PALETTE) {
            if (!taken.contains(named.rgb())) {
                return named.rgb();
            }
        }
        // Once every colour is taken, the choice depends only on how many are taken. With 14
        // palette entries and 15 taken, this picks index 1, which is orange.
        return PALETTE.get(taken.size() % PALETTE.size()).rgb();
    }
}
