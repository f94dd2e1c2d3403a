package com.melnevex.core.client.ui.window;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Where a window's side panel sits: whether it is hidden, which side it is
 * on, its gap from the window and a vertical offset. Stored as text via
 * {@link #format} and {@link #parse}.
 */
public record PanelPlacement(boolean hidden, PanelPlacement.Side side, int gap, int dy) {
    /** Which side of the window the panel sits on. */
    public enum Side { AUTO, LEFT, RIGHT }

    /** The placement a window starts with: visible, side chosen automatically, gap 3, no offset. */
    public static final PanelPlacement DEFAULT = new PanelPlacement(false, Side.AUTO, 3, 0);

    public PanelPlacement {
        // A null side becomes AUTO, so format never meets a null side.
        if (side == null) side = Side.AUTO;
        // Gap and offset are clamped to ±4000, so out-of-range stored text still parses to a
        // bounded placement.
        gap = Math.clamp(gap, -4000, 4000);
        // dy is symmetric: a negative offset moves the panel up.
        dy = Math.clamp(dy, -4000, 4000);
    }

    public PanelPlacement withHidden(boolean hide) {
        return new PanelPlacement(hide, side, gap, dy);
    }

    public PanelPlacement withPlace(Side newSide, int newGap, int newDy) {
        return new PanelPlacement(hidden, newSide, newGap, newDy);
    }

    /** This placement back at the automatic side, default gap and no offset; hidden is kept. */
    public PanelPlacement docked() {
        return new PanelPlacement(hidden, Side.AUTO, DEFAULT.gap, 0);
    }

    /** {@code 0/1;side;gap;dy}. */
    public String format() {
        return (hidden ? "1" : "0") + ";" + side.name() + ";" + gap + ";" + dy;
    }

    /** Parse {@link #format} output (also accepting {@code true}/{@code false}),
     *  or {@code null} for null or any malformed field. */
    public static @Nullable PanelPlacement parse(@Nullable String text) {
        if (text == null) return null;
        // Outer whitespace and each field are trimmed, and the side is upper-cased. " true ; left
        // ; 3 ; -10 " parses.
        String[] f = text.trim().split(";");
        // Anything other than exactly four fields, such as an extra separator, is rejected rather
        // than partly read.
        if (f.length != 4) return null;
        try {
            boolean hidden = switch (f[0].trim()) {
                case "1", "true" -> true;
                case "0", "false" -> false;
                default -> throw new IllegalArgumentException(f[0]);
            };
            return new PanelPlacement(hidden, Side.valueOf(f[1].trim().toUpperCase(Locale.ROOT)),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()));
        } catch (IllegalArgumentException ex) { // bad flag, NumberFormatException or unknown side
            return null;
        }
    }
}
