/*
 * Draws the desktop's pixels through the game's GUI graphics: solid and translucent rectangles,
 * one-pixel frames, fixed-pitch text and named icons. Almost everything ends in fill or glyph.
 * fill forces an alpha byte, and glyph draws one character from the game font centred in a
 * six-pixel cell. Text, frames and icons are built from those two. width and fit count characters,
 * not font metrics, so they agree with what text draws.
 */
package com.melnevex.tech.computer.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The terminal's pixel kit: flat fills, frames, a fixed-pitch text run (every
 * character takes {@link #ADVANCE} pixels, so layouts can count columns) and a
 * small set of drawn icons. Colours without an alpha byte are taken as opaque.
 */
public final class VoltPixels {
    /** Pixels per character, the same for every glyph. */
    public static final int ADVANCE = 6;

    private VoltPixels() {}

    /** The colours an icon is painted with. */
    public record Inks(int ink, int face, int accent, int muted, int alert, int ok) {
        /** The inks a desktop look asks for. */
        public static Inks of(DesktopModel.Look look) {
            return new Inks(look.c("ink"), look.c("window"), look.c("accent"), look.c("dim"),
                    look.c("error"), look.c("success"));
        }

        /** One colour for everything: a silhouette. */
        public static Inks flat(int color) {
            return new Inks(color, color, color, color, color, color);
        }
    }

    private static int opaque(int rgb) {
        // Only a zero alpha byte is replaced: 0x00FF00 becomes 0xFF00FF00, while a colour with any
        // alpha, even 0x01, passes through unchanged.
        return (rgb >>> 24) == 0 ? rgb | 0xFF000000 : rgb;
    }

    /** An opaque rectangle. */
    public static void fill(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, opaque(rgb));
    }

    /** A rectangle whose colour carries its own alpha byte. */
    public static void fillAlpha(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        // Unlike fill, a zero alpha here means invisible, and nothing is drawn.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        g.fill(x, y, x + w, y + h, argb);
    }

    /** A one-pixel frame. */
    public static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb) {
        if (w <= 0 || h <= 0) return;
        // The top and bottom rows span the full width, and the sides cover only the h - 2 rows
        // between them. With h of 1 or 2 the side heights are not positive, and fill skips them.
        fill(g, x, y, w, 1, rgb);
        fill(g, x, y + h - 1, w, 1, rgb);
        fill(g, x, y + 1, 1, h - 2, rgb);
        fill(g, x + w - 1, y + 1, 1, h - 2, rgb);
    }

    /** How wide a text run draws. */
    public static int width(String s) {
        return s == null ? 0 : s.length() * ADVANCE;
    }

    /** The text, cut with an ellipsis so it draws within {@code maxPx}. */
    public static String fit(String s, int maxPx) {
        if (s == null) return "";
        // This is the number of columns that fit. maxPx 40 gives 6, so "terminal" becomes "ter..."
        // (three letters and three dots). A negative width counts as zero.
        final int room = Math.max(0, maxPx) / ADVANCE;
        if (s.length() <= room) return s;
        if (room <= 0) return "";
        // Three columns or fewer leave no room for the dots, so the text is just cut.
        if (room <= 3) return s.substring(0, room);
        return s.substring(0, room - 3) + "...";
    }

    /** One character in its cell. */
    public static void glyph(GuiGraphicsExtractor g, int x, int y, char c, int rgb) {
        // Spaces and control characters draw nothing but still use their cell, because text
        // advances by index.
        if (c == ' ' || c < 32) return;
        final var font = Minecraft.getInstance().font;
        final String s = String.valueOf(c);
        // Centre the game font's glyph in the fixed cell.
        final int off = Math.max(0, (ADVANCE - font.width(s)) / 2);
        g.text(font, s, x + off, y, opaque(rgb), false);
    }

    /** A fixed-pitch text run. */
    public static void text(GuiGraphicsExtractor g, int x, int y, String s, int rgb) {
        if (s == null) return;
        for (int i = 0; i < s.length(); i++) glyph(g, x + i * ADVANCE, y, s.charAt(i), rgb);
    }

    /** A fixed-pitch text run drawn {@code scale} times larger ({@code scale} pixels a pixel). */
    public static void text(GuiGraphicsExtractor g, int x, int y, String s, int rgb, int scale) {
        if (s == null) return;
        if (scale <= 1) {
            text(g, x, y, s, rgb);
            return;
        }
        // Drawing at the origin inside the pushed, translated and scaled pose puts the run at x, y
        // with every pixel scaled. Popping restores the pose for later drawing.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        text(g, 0, 0, s, rgb);
        g.pose().popMatrix();
    }

    /** A text run over a one-pixel drop shadow. */
    public static void textShadow(GuiGraphicsExtractor g, int x, int y, String s, int rgb, int shadow) {
        // The shadow is drawn first so that the main run paints over it.
        text(g, x + 1, y + 1, s, shadow);
        text(g, x, y, s, rgb);
    }

    /**
     * A named icon, drawn in a {@code size}-pixel square. Known names get a
     * shape of their own; any other name gets a framed tile with its initial.
     */
    public static void icon(GuiGraphicsExtractor g, int x, int y, String name, int size, Inks inks) {
        // Icons are at least 6 pixels. u is a twelfth of the size and at least 1, so a 24-pixel
        // icon has u = 2 and every shape below scales with it.
        final int s = Math.max(6, size);
        final int u = Math.max(1, s / 12);
        // Names match without regard to case; a null name counts as empty and gets the plain tile
        // with no initial.
        final String n = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        switch (n) {
            case "horn" -> {
                // A flared horn: narrow at the left, opening to the right.
                for (int i = 0; i < s; i++) {
                    // Column i is 2 * half tall, centred on the middle row. For s = 24, half = 1 +
                    // i * 11 / 23, which is 1 at i = 0 and 12 at i = 23. The last 2u columns use
                    // ink and the rest use accent.
                    final int half = 1 + i * (s / 2 - 1) / Math.max(1, s - 1);
                    fill(g, x + i, y + s / 2 - half, 1, half * 2, i < s - 2 * u ? inks.accent() : inks.ink());
                }
            }
            case "power" -> {
                final int cx = x + s / 2;
                box(g, x + u, y + 2 * u, s - 2 * u, s - 2 * u, inks.ink());
                // A face-coloured block over the top of the frame opens a gap for the bar drawn
                // next.
                fill(g, cx - 2 * u, y, 2 * u, 2 * u, inks.face());
                fill(g, cx - u, y, 2 * u, s / 2 + u, inks.ink());
            }
            case "info" -> {
                box(g, x, y, s, s, inks.accent());
                fill(g, x + s / 2 - u, y + 2 * u, 2 * u, 2 * u, inks.ink());
                fill(g, x + s / 2 - u, y + 5 * u, 2 * u, s - 7 * u, inks.ink());
            }
            case "folder", "dir" -> {
                fill(g, x, y + 2 * u, s / 2, 2 * u, inks.accent());
                fill(g, x, y + 3 * u, s, s - 4 * u, inks.accent());
                box(g, x, y + 3 * u, s, s - 4 * u, inks.ink());
            }
            case "file", "doc", "text" -> {
                fill(g, x + 2 * u, y, s - 4 * u, s, inks.face());
                box(g, x + 2 * u, y, s - 4 * u, s, inks.ink());
                for (int row = 3 * u; row < s - 2 * u; row += 2 * u) fill(g, x + 4 * u, y + row, s - 8 * u, u, inks.muted());
            }
            case "terminal", "tty", "shell" -> {
                fill(g, x, y + u, s, s - 2 * u, inks.ink());
                // Three steps at rows 4u to 6u form a '>' prompt, followed by a 3u-wide bar.
                fill(g, x + 2 * u, y + 4 * u, 2 * u, u, inks.ok());
                fill(g, x + 4 * u, y + 5 * u, 2 * u, u, inks.ok());
                fill(g, x + 2 * u, y + 6 * u, 2 * u, u, inks.ok());
                fill(g, x + 7 * u, y + 7 * u, 3 * u, u, inks.ok());
            }
            case "close", "error" -> {
                fill(g, x, y, s, s, inks.alert());
                // Both diagonals are drawn as u-sized squares starting 2u in, which leaves the
                // corners of the alert square clear.
                for (int i = 2 * u; i < s - 2 * u; i++) {
                    fill(g, x + i, y + i, u, u, inks.face());
                    fill(g, x + s - 1 - i, y + i, u, u, inks.face());
                }
            }
            default -> {
                fill(g, x, y, s, s, inks.face());
                box(g, x, y, s, s, inks.ink());
                fill(g, x + u, y + u, s - 2 * u, u * 2, inks.accent());
                if (!n.isEmpty() && s >= 10) {
                    glyph(g, x + (s - ADVANCE) / 2 + 1, y + (s - 8) / 2 + u, Character.toUpperCase(n.charAt(0)), inks.ink());
                }
            }
        }
    }
}
