package com.melnevex.portals.client.map;

import com.melnevex.core.client.ui.Ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The drawn strip on the map's left: one fixed button per layer, lit when chosen.
 *
 * <p>Drawing and hit-testing read the same geometry constants.
 */
public final class LayerRail {
    private LayerRail() {}

    public static final int W = 22;
    public static final int MARGIN = 3;
    public static final int BUTTON = 18;
    public static final int PITCH = 20;

    public static int height() {
        // The 4 adds the 2-pixel inset above the first button and below the last.
        return MapLayer.values().length * PITCH + 4;
    }

    /** The button under (x, y), if any — for hit-testing and the hover tooltip alike. */
    public static @Nullable MapLayer at(double mx, double my, int top) {
        // Buttons start 2 pixels in from the rail's margin, matching draw.
        int x0 = MARGIN + 2;
        if (mx < x0 || mx >= x0 + BUTTON) {
            return null;
        }
        double rel = my - (top + 2);
        if (rel < 0) {
            return null;
        }
        int k = (int) (rel / PITCH);
        // Gaps between buttons (PITCH minus BUTTON) hit nothing, as does anything past the last
        // layer.
        if (k >= MapLayer.values().length || rel - k * PITCH >= BUTTON) {
            return null;
        }
        return MapLayer.values()[k];
    }

    /** Whether the cursor is anywhere over the rail, even where no button lies. */
    public static boolean over(double mx, double my, int top) {
        return mx >= MARGIN && mx < MARGIN + W && my >= top && my < top + height();
    }

    /** Draws the rail; returns the hovered button's tooltip, if the cursor is on one. */
    public static @Nullable List<net.minecraft.network.chat.Component> draw(
            GuiGraphicsExtractor g, int top, MapLayer chosen, int mouseX, int mouseY) {
        Ui.plate(g, MARGIN, top, W, height(), 0xFF231F1B, true);
        MapLayer hovered = at(mouseX, mouseY, top);
        for (MapLayer layer : MapLayer.values()) {
            int x = MARGIN + 2;
            // Position depends on ordinal, so hit-testing assumes values() order equals ordinal
            // order.
            int y = top + 2 + layer.ordinal() * PITCH;
            boolean on = layer == chosen;
            boolean lit = layer == hovered;
            // A raised face with a shadow when off, pressed in when on.
            int d = on ? 1 : 0;
            if (!on) {
                Ui.chamfer(g, x + 2, y + 2, BUTTON, BUTTON, 1, 0xCC000000);
            }
            Ui.chamfer(g, x + d, y + d, BUTTON, BUTTON, 1,
                    on || lit ? Ui.mix(0xFF0E0C0A, layer.accent(), 0.9f) : 0xFF0E0C0A);
            // Tinted lightly while on or under the cursor.
            int face = Ui.mix(0xFF3A342C, layer.accent(), on ? 0.24f : lit ? 0.10f : 0f);
            g.fill(x + d + 1, y + d + 1, x + d + BUTTON - 1, y + d + BUTTON - 1, face);
            g.fill(x + d + 1, y + d + 1, x + d + BUTTON - 1, y + d + 2,
                    Ui.mix(face, 0xFF5A5046, 0.8f));
            // An accent bar marks the chosen layer.
            if (on) {
                g.fill(x + d + 1, y + d + 2, x + d + 3, y + d + BUTTON - 2, layer.accent());
            }
            String[] glyph = layer.glyph();
            // The glyph centres on its first row's width and moves one more pixel right when on,
            // clear of the accent bar.
            int gx = x + d + (BUTTON - glyph[0].length()) / 2 + (on ? 1 : 0);
            int gy = y + d + (BUTTON - glyph.length) / 2;
            // Off-glyphs go a notch dim; lit ones brighten.
            int color = on ? layer.accent() : lit ? 0xFFF1E6D0 : 0xFFCDBFA5;
            for (int r = 0; r < glyph.length; r++) {
                for (int c = 0; c < glyph[r].length(); c++) {
                    if (glyph[r].charAt(c) == 'x') {
                        g.fill(gx + c, gy + r, gx + c + 1, gy + r + 1, color);
                    }
                }
            }
        }
        if (hovered == null) {
            return null;
        }
        // Two lines: the key with the layer's name, then what the layer is for.
        return List.of(
                net.minecraft.network.chat.Component.translatable(
                        "melnevex_portals.world_map.layer.tip",
                        hovered.digit(),
                        net.minecraft.network.chat.Component.translatable(
                                "melnevex_portals.world_map.layer." + hovered.id())),
                net.minecraft.network.chat.Component.translatable(
                        "melnevex_portals.world_map.layer." + hovered.id() + ".body"));
    }
}
