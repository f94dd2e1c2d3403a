/*
 * Lays out and draws a dark, accent-striped panel below the screen centre, made of a heading and a
 * list of rows. Callers construct it with a heading, an accent colour and an optional icon, then
 * append rows with add or line, which both return this for chaining, and then call draw. draw
 * first measures the width from the heading and every row, and the height from Row.height. It
 * clamps both to the screen, then paints the background, heading and rows top to bottom. It
 * advances by the same row heights it measured, so the layout matches the box.
 */
package com.melnevex.magic.school.witchery.client;

import com.melnevex.core.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A composite "look" panel: an accent-edged strip with a heading and any
 * number of rows, each a line of text, a line with leading icons, or a line
 * with a meter beneath it.
 */
public final class LookPanel {

    /**
     * Sizes are in GUI pixels: PAD is the inner margin, LINE is one text line and ICON_ROW is one
     * row of item icons.
     */
    private static final int PAD = 5;
    private static final int LINE = 10;
    private static final int ICON_ROW = 18;

    private final Component heading;
    private final int accent;
    private final @Nullable ItemStack icon;

    /** One row: a line of text with its colour, optional leading icons and an optional meter (negative for none). */
    public record Row(Component text, int color, List<ItemStack> icons, float meter, int meterColor) {
        public static Row of(Component text, int color) {
            return new Row(text, color, List.of(), -1.0F, 0);
        }
        public static Row icons(Component text, int color, List<ItemStack> icons) {
            return new Row(text, color, icons, -1.0F, 0);
        }
        public static Row meter(Component text, int color, float meter, int meterColor) {
            return new Row(text, color, List.of(), meter, meterColor);
        }

        /**
         * Icons take precedence, so a row with icons is 18 high even if it has a meter. Otherwise
         * a meter row is 14, which is 10 plus 4 for the bar and gap, and a plain row is 10.
         */
        int height() {
            return icons.isEmpty() ? meter >= 0.0F ? LINE + 4 : LINE : ICON_ROW;
        }
    }

    /**
     * Rows keep insertion order and are never removed.
     */
    private final List<Row> rows = new ArrayList<>();

    public LookPanel(Component heading, int accent, @Nullable ItemStack icon) {
        this.heading = heading;
        this.accent = accent;
        this.icon = icon;
    }

    public LookPanel add(Row row) {
        rows.add(row);
        return this;
    }

    public LookPanel line(Component text, int color) {
        return add(Row.of(text, color));
    }

    /** Draw the panel centred horizontally, below the middle of the screen. */
    public void draw(GuiGraphicsExtractor g, Font font) {
        // The 20 pixels reserve room for the heading icon and match the cx shift when drawing.
        int headW = font.width(heading) + (icon != null ? 20 : 0);
        int w = headW;
        for (Row r : rows) {
            // For example, 40 pixels of text with 3 icons needs 40 + 3 × 18 + 4 = 98. A meter row
            // is at least 90 wide.
            int rw = font.width(r.text()) + (r.icons().isEmpty() ? 0
                    : r.icons().size() * ICON_ROW + 4);
            w = Math.max(w, Math.max(rw, r.meter() >= 0.0F ? 90 : 0));
        }
        // Adds padding on both sides but caps the width at the screen width minus 20, so long text
        // is clipped rather than overflowing: 98 becomes 108, or 80 on a 100-wide screen.
        w = Math.min(w + PAD * 2, g.guiWidth() - 20);
        // This covers the top pad, the heading line and a 4-pixel gap. With one plain row, one
        // meter row and a 3-pixel bottom margin, the total is 5 + 10 + 4 + 10 + 14 + 3 = 46.
        int h = PAD + LINE + 4;
        for (Row r : rows) {
            h += r.height();
        }
        h += 3;

        int x = (g.guiWidth() - w) / 2;
        // Aims 14 below the middle but rises to keep 52 clear at the bottom, and never sits above
        // 4. At a height of 240 with h = 46, min(134, 142) gives 134.
        int y = Math.max(4, Math.min(g.guiHeight() / 2 + 14, g.guiHeight() - 52 - h));

        // Draws a one-pixel darker border, then the body, then a two-pixel accent stripe on the
        // left edge.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, Ui.alpha(0xFF0E0C0A, 0.9F));
        g.fill(x, y, x + w, y + h, Ui.alpha(0xFF231F1B, 0.92F));
        g.fill(x, y, x + 2, y + h, accent);

        int cx = x + PAD + 1;
        int cy = y + PAD;
        if (icon != null) {
            // The item is drawn 4 pixels above the text row so it sits level with the heading.
            g.item(icon, cx, cy - 4);
            cx += 20;
        }
        g.text(font, Component.literal(Ui.clip(font, heading.getString(), x + w - PAD - cx)),
                cx, cy, accent, false);
        cy += LINE + 4;

        for (Row r : rows) {
            int tx = x + PAD + 1;
            if (!r.icons().isEmpty()) {
                for (ItemStack s : r.icons()) {
                    g.item(s, tx, cy);
                    // Icons are spaced 18 apart, and the text starts 2 pixels after the last icon
                    // and 4 lower, to sit in the middle of the taller row.
                    tx += 18;
                }
                g.text(font, Component.literal(Ui.clip(font, r.text().getString(), x + w - PAD - tx - 2)),
                        tx + 2, cy + 4, r.color(), false);
            } else {
                g.text(font, Component.literal(Ui.clip(font, r.text().getString(), w - PAD * 2 - 2)),
                        tx, cy, r.color(), false);
                if (r.meter() >= 0.0F) {
                    // The track spans the inner width under the text. The fill is mw × meter
                    // clamped to 0..1, so with mw 88 and meter 0.5 it is 44 pixels, and values
                    // above 1 fill the whole track.
                    int mw = w - PAD * 2 - 2;
                    int my = cy + LINE;
                    g.fill(tx, my, tx + mw, my + 2, 0xFF3A342C);
                    g.fill(tx, my, tx + Math.round(mw * Math.clamp(r.meter(), 0.0F, 1.0F)), my + 2, r.meterColor());
                }
            }
            // Uses the same height as the measurement pass, so rows stay inside the box.
            cy += r.height();
        }
    }
}
