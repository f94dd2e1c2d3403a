/*
 * Builds random speakable names from syllables: compose joins an onset, an optional middle and an
 * ending, and acceptable filters the result by length, blocked words and letter runs. draw keeps
 * composing until a name passes and is new to the caller's taken set, which it updates in
 * lowercase, so passing one set across calls keeps names unique regardless of case. After 48
 * failures it switches to a base name plus a Roman numeral. roman and moonLetter are standalone
 * helpers for suffixes.
 */
package com.melnevex.core.space.system;

import java.util.Locale;
import java.util.Set;

/**
 * Procedural names built from syllables, speakable and free of blocked words.
 */
final class Names
{
    private static final String[] ONSETS = {
            "Al", "Am", "Ar", "Bel", "Bra", "Cal", "Cer", "Cor", "Dal", "Den", "Dor",
            "El", "Er", "Fal", "Fen", "Gal", "Gor", "Hal", "Hel", "Il", "Ir", "Jas",
            "Kal", "Kor", "Lan", "Lir", "Lor", "Mar", "Mel", "Mor", "Nal", "Ner", "Nor",
            "Ol", "Or", "Pal", "Per", "Qua", "Ral", "Ren", "Rho", "Sal", "Sel", "Sor",
            "Tal", "Tel", "Tor", "Ul", "Val", "Vel", "Vor", "Wyn", "Xan", "Yel", "Zan",
            "Zer", "Thal", "Sy", "Ny", "Ae", "Io", "Ka", "Le", "Mi", "Ne", "Ra", "Ta", "Ve",
    };

    private static final String[] MIDDLES = {
            "a", "e", "i", "o", "u", "ae", "ia", "io", "an", "en", "ar", "er", "or",
            "il", "el", "ith", "ov", "ur", "am", "is",
    };

    private static final String[] ENDINGS = {
            "a", "ae", "ia", "is", "on", "os", "us", "ar", "or", "en", "ion", "ius",
            "ara", "eth", "ix", "ane", "ora", "ys", "um", "et", "ine", "yn", "iel",
            "ond", "ath", "ea", "ice", "ano", "ur", "ae", "ir", "oth",
    };

    /**
     * Matched as substrings anywhere in the lowercased word, so one entry also rejects every
     * longer word that contains it.
     */
    private static final String[] BLOCKED_PARTS = {
            "fuck", "fuk", "shit", "cunt", "nazi", "nigg", "nig", "fag", "rape", "slut",
            "whore", "kkk", "cock", "dick", "penis", "vagin", "anal", "anus", "cum", "porn",
            "sex", "tit", "twat", "wank", "spic", "kike", "coon", "chink", "gook", "retard",
            "hitler", "satan", "piss", "poo", "butt", "ass", "hore", "homo", "jew", "gay",
            "tard", "turd", "dung", "pus", "fart", "puke", "minecraft", "mojang", "xbox",
            "nintendo", "mario", "zelda", "pokemon", "pikachu", "sega", "sonic", "halo",
            "tesla", "nike", "adidas", "google", "apple", "amazon", "disney", "marvel",
            "lego", "sony", "nokia", "toyota", "honda", "kodak", "xerox", "yahoo", "intel",
            "oracle", "samsung", "ikea", "rolex", "pepsi", "tatooine", "naboo", "hoth",
            "endor", "arrakis", "vulcan", "kerbin", "gallifrey", "pandora", "krypton",
            "trantor", "mordor", "gondor", "narnia", "skyrim", "tamriel", "azeroth",
            "hyrule", "corellia", "coruscant", "caladan", "solaris", "eternia", "thedas",
            "valoran", "sanctuary",
    };

    /**
     * Matched only against the whole lowercased word, unlike the parts above.
     */
    private static final Set<String> BLOCKED_NAMES = Set.of(
            "sol", "sun", "earth", "terra", "luna", "moon", "mars", "venus", "jupiter",
            "saturn", "uranus", "neptune", "pluto", "mercury", "ceres", "eris", "io",
            "europa", "ganymede", "callisto", "titan", "enceladus", "triton", "charon",
            "phobos", "deimos", "vega", "sirius", "rigel", "altair", "deneb", "polaris",
            "hard hoof", "melnevex", "hoof", "home");

    private Names()
    {
    }

    static String draw(Dice dice, Set<String> taken)
    {
        // By default about 45 percent of names get a middle syllable, assuming chance returns true
        // with the given probability.
        return draw(dice, taken, 0.45);
    }

    /** Names that always take a middle syllable. */
    static String drawLong(Dice dice, Set<String> taken)
    {
        return draw(dice, taken, 1.0);
    }

    private static String draw(Dice dice, Set<String> taken, double middleChance)
    {
        // taken.add both tests for a duplicate and reserves the name, so a rejected add leaves the
        // set unchanged and an accepted one claims the name.
        for (int i = 0; i < 48; i++)
        {
            String candidate = compose(dice, middleChance);
            if (acceptable(candidate) && taken.add(candidate.toLowerCase(Locale.ROOT)))
            {
                return candidate;
            }
        }
        // Unbounded fallback. Both the base and the numeral change on each pass, starting at II,
        // so the loop ends at the first acceptable base whose numbered form is still free.
        for (int i = 2; ; i++)
        {
            String base = compose(dice, middleChance);
            String numbered = base + " " + roman(i);
            // Only the base is checked, because numerals such as XXX or VIII would break the
            // letter-run rules.
            if (acceptable(base) && taken.add(numbered.toLowerCase(Locale.ROOT)))
            {
                return numbered;
            }
        }
    }

    private static String compose(Dice dice, double middleChance)
    {
        String word = ONSETS[dice.between(0, ONSETS.length - 1)];
        if (dice.chance(middleChance))
        {
            word = join(word, MIDDLES[dice.between(0, MIDDLES.length - 1)]);
        }
        return join(word, ENDINGS[dice.between(0, ENDINGS.length - 1)]);
    }

    private static String join(String head, String tail)
    {
        // Joining drops one copy of a repeated letter at the seam, for example Ta plus ae gives
        // Tae, not Taae. The comparison is case-sensitive.
        return head.charAt(head.length() - 1) == tail.charAt(0)
                ? head + tail.substring(1)
                : head + tail;
    }

    /**
     * Speakability rule: three to twelve characters, no blocked name or part, no three vowels
     * or three consonants in a row, and no doubled vowel other than e and o.
     */
    static boolean acceptable(String candidate)
    {
        // Lowercasing first makes every later check ignore case.
        String word = candidate.toLowerCase(Locale.ROOT);
        if (word.length() < 3 || word.length() > 12)
        {
            return false;
        }
        if (BLOCKED_NAMES.contains(word))
        {
            return false;
        }
        for (String part : BLOCKED_PARTS)
        {
            if (word.contains(part))
            {
                return false;
            }
        }
        int vowels = 0;
        int consonants = 0;
        char last = 0;
        for (int i = 0; i < word.length(); i++)
        {
            char c = word.charAt(i);
            // A space starts a new word, so runs are not counted across it.
            if (c == ' ')
            {
                vowels = 0;
                consonants = 0;
                last = 0;
                continue;
            }
            // y counts as a vowel here. Ae plus ia gives aeia, which is rejected at its third
            // vowel in a row.
            boolean vowel = "aeiouy".indexOf(c) >= 0;
            if (vowel)
            {
                vowels++;
                consonants = 0;
                // Because last is the previous letter, this catches the same vowel twice in a row.
                // Doubled e and o, as in ee or oo, are allowed.
                if (c == last && c != 'e' && c != 'o')
                {
                    return false;
                }
            }
            else
            {
                consonants++;
                vowels = 0;
            }
            // This is checked after every letter, so a run is rejected as soon as it reaches
            // three.
            if (vowels >= 3 || consonants >= 3)
            {
                return false;
            }
            last = c;
        }
        return true;
    }

    /** Uppercase Roman numeral below 100; larger numbers stay decimal. */
    static String roman(int n)
    {
        // Tens and units are looked up separately, for example 14 gives X plus IV, which is XIV.
        String[] tens = {"", "X", "XX", "XXX", "XL", "L", "LX", "LXX", "LXXX", "XC"};
        String[] units = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};
        return n >= 100 ? Integer.toString(n) : tens[n / 10] + units[n % 10];
    }

    /** Letter for the nth moon; past z, "m" and the one-based number. */
    static String moonLetter(int index)
    {
        // Index 0 gives a and 25 gives z. Index 26 gives m27, because the number is one-based.
        return index < 26 ? String.valueOf((char) ('a' + index)) : 'm' + String.valueOf(index + 1);
    }
}
