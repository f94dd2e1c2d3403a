package com.melnevex.core.client.ui;

import com.melnevex.core.client.ui.window.ScreenWindows;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared floating tooltip, so every surface explains itself through the same plate.
 */
public final class UiTooltip {

    /** Width that tooltip lines wrap to. */
    public static final int MAX_WIDTH = 190;

    /**
     * Draw {@code lines} as a tooltip at {@code (mx, my)}. The first line is the
     * title; subsequent lines wrap to the panel width and render dimmed.
     *
     * <p>The plate keeps close to the cursor and clamps to the bounds, flipping
     * to the cursor's left when it would run off the right edge.
     *
     * @param accent the left strip colour
     * @param boundsW the GUI-scaled screen width; when it and {@code boundsH}
     *     match the current content screen, the content window's bounds are
     *     used instead of the whole screen
     */
    public static void draw(GuiGraphicsExtractor g, Font font, List<Component> lines, int mx, int my, int accent,
            int boundsW, int boundsH) {
        // Only the current content screen has its own window bounds; a tooltip for any other size
        // clamps to the full rectangle given.
        Screen screen = ScreenWindows.contentScreen();
        Rect2i b = ScreenWindows.contentBounds();
        if (screen != null && b != null && boundsW == screen.width && boundsH == screen.height) draw(g, font, lines, mx, my, accent, b);
        else draw(g, font, lines, mx, my, accent, new Rect2i(0, 0, boundsW, boundsH));
    }

    /**
     * Draw {@code lines} clamped to a caller-supplied {@code bounds} instead of
     * the whole screen.
     */
    public static void draw(GuiGraphicsExtractor g, Font font, List<Component> lines, int mx, int my, int accent, Rect2i bounds) {
        // With no lines there is no title, so nothing is drawn rather than an empty plate.
        if (lines.isEmpty()) return;

        int bx0 = bounds.getX();
        int by0 = bounds.getY();
        int bx1 = bx0 + bounds.getWidth();
        int by1 = by0 + bounds.getHeight();

        // The title wraps too, to the same width as the body.
        List<FormattedCharSequence> head = font.split(lines.getFirst(), MAX_WIDTH);
        List<FormattedCharSequence> body = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            body.addAll(font.split(lines.get(i), MAX_WIDTH));
        }

        // Width is the widest wrapped line plus 16: 9 on the left (accent strip and gap) and the
        // rest as right padding.
        int w = 0;
        for (FormattedCharSequence s : head) w = Math.max(w, font.width(s));
        for (FormattedCharSequence s : body) w = Math.max(w, font.width(s));
        w += 16;
        // Each text line is 10 tall, 9 is the top and bottom padding, and 3 more holds the divider
        // only when a body exists. A one-line title with two body lines gives 10 + 9 + 3 + 20 =
        // 42.
        int h = head.size() * 10 + 9 + (body.isEmpty() ? 0 : 3) + body.size() * 10;

        int x = mx + 12;
        int y = my - 4;
        // Prefer clearing the cursor; flip to its left rather than sliding off.
        if (x + w > bx1 - 2) x = mx - w - 8;
        // Vertical overflow slides the plate up to keep a 2-pixel margin instead of flipping.
        if (y + h > by1 - 2) y = by1 - 2 - h;
        // The lower clamps run last, so on bounds smaller than the plate the top-left edge wins
        // and the plate overruns the far side.
        x = Math.max(bx0 + 2, x);
        y = Math.max(by0 + 2, y);

        Ui.chamfer(g, x + 3, y + 3, w, h, 2, 0xAA000000); // shadow
        Ui.chamfer(g, x, y, w, h, 2, 0xFF0E0C0A); // border
        // The fill is inset one pixel so the chamfered border stays visible around it.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF231F1B); // opaque: hides labels beneath
        g.fill(x + 1, y + 1, x + 4, y + h - 1, accent);

        int ty = y + 5;
        for (FormattedCharSequence s : head) {
            g.text(font, s, x + 9, ty, 0xFFF1E6D0, false);
            ty += 10;
        }
        if (!body.isEmpty()) {
            // The divider starts at the text column, not under the accent strip, and stops 5 short
            // of the right edge.
            g.fill(x + 9, ty, x + w - 5, ty + 1, 0xFF3A342C);
            ty += 3;
        }
        for (FormattedCharSequence s : body) {
            g.text(font, s, x + 9, ty, 0xFFCDBFA5, false);
            ty += 10;
        }
    }

    private UiTooltip() {}
}
