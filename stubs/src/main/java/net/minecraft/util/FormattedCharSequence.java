// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled characters, walked one at a time. */
@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int codepoint, Style style) {
        return sink -> sink.accept(0, style, codepoint);
    }

    /**
     * Lone surrogates pass through as is here; the game sends U+FFFD instead.
     */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
