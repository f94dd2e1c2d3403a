/*
 * Draws a magic school's pip through one replaceable Drawer: draw forwards to whatever set
 * installed last, and until then to a diamond filled row by row in the accent colour at the given
 * alpha.
 */
package com.melnevex.core.client.condition;

import com.melnevex.core.client.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The small mark of a magic school beside a condition that belongs to one. Core draws a plain
 * diamond in the condition's accent; the magic module installs its own school glyphs through
 * {@link #set}.
 */
public final class SchoolPips {
    /** Draws the pip of {@code school}, {@code size} pixels square, top left at (x, y). */
    @FunctionalInterface
    public interface Drawer {
        void draw(GuiGraphicsExtractor g, Identifier school, int x, int y, int size, int accent, float alpha);
    }

    private static Drawer drawer = SchoolPips::diamond;

    private SchoolPips() {}

    public static void set(Drawer pips) {
        drawer = pips;
    }

    public static void draw(GuiGraphicsExtractor g, Identifier school, int x, int y, int size, int accent, float alpha) {
        drawer.draw(g, school, x, y, size, accent, alpha);
    }

    /** The school's name, e.g. for a pip's tooltip. */
    public static Component name(Identifier school) {
        // The key is built from the identifier's parts, e.g. a:b gives school.a.b.
        return Component.translatable("school." + school.getNamespace() + "." + school.getPath());
    }

    private static void diamond(GuiGraphicsExtractor g, Identifier school, int x, int y, int size, int accent, float alpha) {
        int half = size / 2;
        int color = Ui.alpha(accent, alpha);
        for (int row = 0; row < size; row++) {
            // Each row is 2d+1 pixels wide and centred on x + half: for size 5, d runs 0, 1, 2, 1,
            // 0, giving widths 1, 3, 5, 3, 1.
            int d = row <= half ? row : size - 1 - row;
            g.fill(x + half - d, y + row, x + half + d + 1, y + row + 1, color);
        }
    }
}
