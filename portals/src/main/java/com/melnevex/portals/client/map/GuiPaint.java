/*
 * Adapts the map's Paint calls to a GUI graphics target. Fills go straight through, and text is
 * drawn and measured with the single font given at construction.
 */
package com.melnevex.portals.client.map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** {@link Paint} onto a screen's GUI graphics, with the given font. */
public final class GuiPaint implements Paint {
    private final GuiGraphicsExtractor g;
    private final Font font;

    public GuiPaint(GuiGraphicsExtractor g, Font font) {
        this.g = g;
        this.font = font;
    }

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.fill(x0, y0, x1, y1, argb);
    }

    @Override
    public void text(String s, int x, int y, int argb) {
        g.text(font, s, x, y, argb, false);
    }

    @Override
    public int width(String s) {
        return font.width(s);
    }
}
