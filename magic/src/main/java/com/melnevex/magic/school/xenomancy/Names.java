/*
 * Builds a random name from a first syllable, an optional middle one and a last one.
 */
package com.melnevex.magic.school.xenomancy;

import net.minecraft.util.RandomSource;

/** The names beings from the Fold give: two or three syllables of their tongue. */
public final class Names {

    private static final String[] FIRST = {"Ash", "Bel", "Cor", "Dra", "Esk", "Fen", "Gor", "Hul", "Ith", "Kes",
            "Mor", "Nyx", "Ost", "Quel", "Rith", "Sar", "Thul", "Vex", "Wyr", "Zan"};
    private static final String[] MIDDLE = {"a", "e", "i", "o", "u", "ae", "ou", "y"};
    private static final String[] LAST = {"bar", "dith", "gan", "kor", "leth", "mun", "rak", "roth", "sil", "thas",
            "vim", "zul"};

    /** A fresh name. */
    public static String of(RandomSource random) {
        String name = FIRST[random.nextInt(FIRST.length)];
        // Half the names get a middle syllable: Vex + ou + thas gives Vexouthas, while Vex + thas
        // gives Vexthas. That makes 20 × 12 = 240 two-part and 20 × 8 × 12 = 1920 three-part
        // combinations.
        if (random.nextBoolean()) name += MIDDLE[random.nextInt(MIDDLE.length)];
        return name + LAST[random.nextInt(LAST.length)];
    }

    private Names() {
    }
}
