package com.melnevex.core.client.units;

import com.melnevex.core.units.UnitSet;
import com.melnevex.core.units.UnitText;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * The display boundary for unit text.
 *
 * <p>Scenes write their quantities in metric, and {@link com.melnevex.core.units.UnitText}
 * rewrites the string at display time into the units of {@link UnitConfig#current()}.
 * {@link #show} converts a quantity string, {@link #bare} returns one without its unit, and
 * {@link #literal} wraps the converted text in a Component.
 */
public final class UnitDisplay {

    private UnitDisplay() {}

    /**
     * A quantity string in the unit system in force — {@code "21°C"} → {@code "70°F"}.
     */
    public static String show(String text) {
        return UnitText.convert(text, UnitConfig.current());
    }

    /**
     * The converted quantity without its unit: everything before the last space, or the whole
     * converted text when it has none.
     */
    public static String bare(String quantity) {
        final String shown = show(quantity);
        // Only the last space counts, so "1 234 km" keeps "1 234".
        int space = shown.lastIndexOf(' ');
        return space < 0 ? shown : shown.substring(0, space);
    }

    public static Component literal(String text) {
        return Component.literal(show(text));
    }

    /**
     * {@link UnitText#edits} over styled text parts, converting the joined text so a quantity
     * spanning several parts is still found, then splitting the result back into the parts' styles.
     */
    public static List<FormattedText> convertParts(List<FormattedText> parts) {
        final UnitSet units = UnitConfig.current();
        // Metric units need no rewriting, so the input list itself is returned, not a copy.
        if (units.metric() || parts.isEmpty()) {
            return parts;
        }
        final List<String> texts = new ArrayList<>();
        final List<Style> styles = new ArrayList<>();
        final StringBuilder all = new StringBuilder();
        for (FormattedText part : parts) {
            part.visit((style, text) -> {
                texts.add(text);
                styles.add(style);
                all.append(text);
                return Optional.empty();
            }, Style.EMPTY);
        }
        final List<UnitText.Edit> edits = UnitText.edits(all.toString(), units);
        if (edits.isEmpty()) {
            return parts;
        }

        // Offset at which each part starts in the joined text.
        final int[] starts = new int[texts.size() + 1];
        for (int i = 0; i < texts.size(); i++) {
            starts[i + 1] = starts[i] + texts.get(i).length();
        }
        final StringBuilder[] built = new StringBuilder[texts.size()];
        for (int i = 0; i < built.length; i++) {
            built[i] = new StringBuilder();
        }
        int at = 0;
        for (UnitText.Edit edit : edits) {
            // Text between the previous edit's end and this edit's start is copied into the parts
            // it came from, keeping their styles.
            copy(texts, starts, built, at, edit.start());
            // The replacement goes into the part that contains the edit's start.
            for (int i = 0; i < texts.size(); i++) {
                if (starts[i] <= edit.start() && edit.start() < starts[i + 1]) {
                    built[i].append(edit.text());
                    break;
                }
            }
            at = edit.end();
        }
        copy(texts, starts, built, at, all.length());

        final List<FormattedText> out = new ArrayList<>(built.length);
        for (int i = 0; i < built.length; i++) {
            // Parts emptied by an edit that swallowed them are dropped, so the result can be
            // shorter than the input.
            if (!built[i].isEmpty()) {
                out.add(FormattedText.of(built[i].toString(), styles.get(i)));
            }
        }
        return out;
    }

    private static void copy(List<String> texts, int[] starts, StringBuilder[] built, int from, int to) {
        // A range can cross several parts; each part gets only its own slice.
        for (int i = 0; i < texts.size() && from < to; i++) {
            int start = Math.max(from, starts[i]);
            int end = Math.min(to, starts[i + 1]);
            if (start < end) {
                built[i].append(texts.get(i), start - starts[i], end - starts[i]);
            }
        }
    }
}
