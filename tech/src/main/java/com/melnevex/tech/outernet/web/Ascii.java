package com.melnevex.tech.outernet.web;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen characters, as opposed to document characters.
 *
 * Folds text to printable ASCII. First NFKD decomposition, which turns accented letters into a base letter and
 * combining marks ({@code \u00E9 -> e}); then look-alike substitution ({@code \u201C -> "}, {@code \u2014 -> -}).
 * Invisible characters are dropped, and whatever is still not printable ASCII becomes a blank, or {@code ?}.
 */

public final class Ascii {

    /** Characters NFKD leaves alone, with the ASCII they read as. */
    private static final Map<Integer, String> LOOK_ALIKES = new HashMap<>();
    static {
        // Quotes, primes and modifier letters that read as an apostrophe.
        for (int c : new int[] {0x2018, 0x2019, 0x201A, 0x201B, 0x2032, 0x2035, 0x00B4, 0x02B9, 0x02BC, 0x02C8}) {
            LOOK_ALIKES.put(c, "'");
        }
        for (int c : new int[] {0x201C, 0x201D, 0x201E, 0x201F, 0x2033, 0x2036, 0x02BA, 0x02DD}) {
            LOOK_ALIKES.put(c, "\"");
        }
        for (int c : new int[] {0x2010, 0x2011, 0x2012, 0x2013, 0x2014, 0x2015, 0x2212, 0x2043, 0xFE58, 0xFE63, 0xFF0D}) {
            LOOK_ALIKES.put(c, "-");
        }
        for (int c : new int[] {0x2022, 0x2023, 0x2024, 0x00B7, 0x2027, 0x2219, 0x25CF, 0x25E6, 0x25AA, 0x25AB, 0x25A0, 0x25A1, 0x2981}) {
            LOOK_ALIKES.put(c, "*");
        }
        // Some entries expand to several characters, so output can be longer than input.
        LOOK_ALIKES.put(0x2026, "...");        // three characters, not a one-for-one
        LOOK_ALIKES.put(0x2044, "/");
        LOOK_ALIKES.put(0x00F7, "/");
        LOOK_ALIKES.put(0x00D7, "x");
        LOOK_ALIKES.put(0x00AB, "<<");
        LOOK_ALIKES.put(0x00BB, ">>");
        LOOK_ALIKES.put(0x2039, "<");
        LOOK_ALIKES.put(0x203A, ">");
        LOOK_ALIKES.put(0x2190, "<-");
        LOOK_ALIKES.put(0x2192, "->");
        LOOK_ALIKES.put(0x2191, "^");
        LOOK_ALIKES.put(0x2193, "v");
        LOOK_ALIKES.put(0x21D2, "=>");
        LOOK_ALIKES.put(0x2264, "<=");
        LOOK_ALIKES.put(0x2265, ">=");
        LOOK_ALIKES.put(0x2260, "!=");
        LOOK_ALIKES.put(0x2248, "~");
        LOOK_ALIKES.put(0x00A9, "(c)");
        LOOK_ALIKES.put(0x00AE, "(R)");
        // The leading blank keeps "20 deg" apart from the number it follows.
        LOOK_ALIKES.put(0x00B0, " deg");
        LOOK_ALIKES.put(0x00A7, "S");
        LOOK_ALIKES.put(0x00B6, "P");
        LOOK_ALIKES.put(0x20AC, "EUR");
        LOOK_ALIKES.put(0x00A3, "GBP");
        LOOK_ALIKES.put(0x00A5, "JPY");
        LOOK_ALIKES.put(0x00A2, "c");
        LOOK_ALIKES.put(0x00DF, "ss");
        LOOK_ALIKES.put(0x1E9E, "SS");
        LOOK_ALIKES.put(0x00E6, "ae");
        LOOK_ALIKES.put(0x00C6, "AE");
        LOOK_ALIKES.put(0x0153, "oe");
        LOOK_ALIKES.put(0x0152, "OE");
        LOOK_ALIKES.put(0x00F8, "o");
        LOOK_ALIKES.put(0x00D8, "O");
        LOOK_ALIKES.put(0x0111, "d");
        LOOK_ALIKES.put(0x0110, "D");
        LOOK_ALIKES.put(0x00F0, "d");
        LOOK_ALIKES.put(0x00D0, "D");
        LOOK_ALIKES.put(0x0142, "l");
        LOOK_ALIKES.put(0x0141, "L");
        LOOK_ALIKES.put(0x00FE, "th");
        LOOK_ALIKES.put(0x00DE, "Th");
        LOOK_ALIKES.put(0x0131, "i");
        LOOK_ALIKES.put(0x00A1, "!");
        LOOK_ALIKES.put(0x00BF, "?");
        LOOK_ALIKES.put(0x3002, ".");
        LOOK_ALIKES.put(0xFF0C, ",");
        // Check marks read as v and crosses as x, matching the letters used for the arrows.
        LOOK_ALIKES.put(0x2713, "v");
        LOOK_ALIKES.put(0x2714, "v");
        LOOK_ALIKES.put(0x2717, "x");
        LOOK_ALIKES.put(0x2718, "x");
        LOOK_ALIKES.put(0x2605, "*");
        LOOK_ALIKES.put(0x2606, "*");
    }

    private Ascii() {}

    /**
     * The ASCII equivalent of {@code text}. Returns {@code text} itself, allocating nothing, when it already is
     * printable ASCII.
     */
    public static String fold(String text) {
        // The fast path scans only UTF-16 chars; any surrogate is outside 32..126 and sends the
        // text down the slow path.
        if (plain(text)) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        fold(text, out);
        return out.toString();
    }

    public static void fold(String text, StringBuilder out) {
        if (plain(text)) {
            out.append(text);
            return;
        }
        // NFKD also folds compatibility forms such as full-width letters and ligatures into plain
        // ASCII before the table is consulted.
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD);
        for (int i = 0; i < decomposed.length(); ) {
            int c = decomposed.codePointAt(i);
            i += Character.charCount(c);

            // Printable ASCII passes through, so after decomposition the base letter of an
            // accented character survives here.
            if (c >= 32 && c <= 126) {
                out.append((char) c);
                continue;
            }
            // NFKD has split accents off into combining marks, which are dropped as invisible below;
            // the look-alikes cover what NFKD leaves as it was.
            String alike = LOOK_ALIKES.get(c);
            if (alike != null) {
                out.append(alike);
                continue;
            }
            // The look-alike table is consulted before the invisible test, so a mapped character
            // is never dropped.
            if (invisible(c)) {
                continue;
            }
            // Anything left is either some width of blank, kept as one space, or unknown, shown as
            // a question mark.
            out.append(space(c) ? ' ' : '?');
        }
    }

    /** Every kind of blank a page uses, which are not all the same kind of blank. */
    public static boolean space(int c) {
        // Tab, newline and the other C0 layout characters count as blanks, so invisible() leaves
        // them for this test.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == 0x0C || c == 0x0B
            || c == 0xA0            // nbsp - a space that keeps two words on one line
            || c == 0x1680          // ogham space mark
            || c >= 0x2000 && c <= 0x200A   // n/em quads, figure space, thin space, hair space
            || c == 0x2028 || c == 0x2029
            || c == 0x202F          // narrow nbsp
            || c == 0x205F          // medium mathematical space
            || c == 0x3000;         // ideographic space
    }

    private static boolean invisible(int c) {
        int type = Character.getType(c);
        return type == Character.COMBINING_SPACING_MARK
            || type == Character.ENCLOSING_MARK
            || type == Character.NON_SPACING_MARK
            || type == Character.FORMAT                 // zero-width space and joiners, BOM, bidi controls
            || c >= 0xFE00 && c <= 0xFE0F               // variation selectors
            || c < 0x20 && !space(c)                    // the C0 controls that are not layout
            || c >= 0x7F && c < 0xA0;                   // DEL and the C1 controls
    }

    private static boolean plain(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 32 || c > 126) {
                return false;
            }
        }
        return true;
    }
}
