// Stand-in for Minecraft's net.minecraft.client.gui.Font
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The GUI font, measured as a plain fixed-advance font: 6 pixels a glyph, 4 for a space. */
public class Font {
    public final int lineHeight = 9;

    private static int advance(int cp) {
        return cp == ' ' ? 4 : 6;
    }

    /**
     * Formatting codes after a section sign are counted as glyphs here, while Minecraft skips them
     * as zero-width.
     */
    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += advance(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    public int width(FormattedCharSequence text) {
        int[] w = {0};
        text.accept((index, style, cp) -> {
            w[0] += advance(cp);
            return true;
        });
        return w[0];
    }

    /** The text broken at spaces (or mid-word when a word alone is too wide) into lines of at most maxWidth. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<int[]> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        collect(text, chars, styles);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < chars.size()) {
            int w = 0, end = start, lastSpace = -1;
            while (end < chars.size()) {
                int cp = chars.get(end)[0];
                if (cp == '\n') break;
                if (w + advance(cp) > maxWidth && end > start) break;
                if (cp == ' ') lastSpace = end;
                w += advance(cp);
                end++;
            }
            int cut = end;
            // Cut at the last space when the line broke inside a word.
            if (end < chars.size() && chars.get(end)[0] != '\n' && chars.get(end)[0] != ' ' && lastSpace > start) cut = lastSpace;
            lines.add(line(chars.subList(start, cut), styles.subList(start, cut)));
            start = cut;
            if (start < chars.size() && (chars.get(start)[0] == ' ' || chars.get(start)[0] == '\n')) start++;
        }
        if (lines.isEmpty()) lines.add(sink -> true);
        return lines;
    }

    private static FormattedCharSequence line(List<int[]> chars, List<Style> styles) {
        List<int[]> c = List.copyOf(chars);
        List<Style> s = List.copyOf(styles);
        return sink -> {
            for (int i = 0; i < c.size(); i++) if (!sink.accept(i, s.get(i), c.get(i)[0])) return false;
            return true;
        };
    }

    private static void collect(Component text, List<int[]> chars, List<Style> styles) {
        String all = text.getString();
        String own = all;
        if (text instanceof MutableComponent m) {
            int tail = 0;
            for (Component sibling : m.getSiblings()) tail += sibling.getString().length();
            own = all.substring(0, all.length() - tail);
        }
        own.codePoints().forEach(cp -> {
            chars.add(new int[] {cp});
            styles.add(text.getStyle());
        });
        if (text instanceof MutableComponent m) {
            for (Component sibling : m.getSiblings()) collect(sibling, chars, styles);
        }
    }

    public int width(Component text) {
        // Styles are ignored here, while Minecraft widens each bold glyph by a pixel.
        return width(text.getString());
    }
}
