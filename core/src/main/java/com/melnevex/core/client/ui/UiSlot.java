/*
 * Paints a slot as stacked fills, each drawn over the one before it: the full rim, then the floor
 * inset by a pixel, then translucent shadow and lip strips.
 */
package com.melnevex.core.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The 18-pixel slot frame every container screen draws under its items. */
public final class UiSlot {
    private static final int SIZE = 18;

    private UiSlot() {}

    /**
     * A sunken frame with its top left at (x, y), one pixel outside the 16-pixel item area. A
     * non-zero {@code accent} tints the rim and floor to mark the slot's role.
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, int accent) {
        // An accent of 0 leaves the frame untinted; any other accent is blended in with Ui.mix,
        // strongly on the rim (0.55) and faintly on the floor (0.12).
        int rim = accent != 0 ? Ui.mix(0xFF0E0C0A, accent, 0.55f) : 0xFF0E0C0A;
        int floor = accent != 0 ? Ui.mix(0xFF171411, accent, 0.12f) : 0xFF171411;
        g.fill(x, y, x + SIZE, y + SIZE, rim);
        g.fill(x + 1, y + 1, x + SIZE - 1, y + SIZE - 1, floor);
        // The inner shadow along the top and left, and a faint lip along the bottom and right.
        g.fill(x + 1, y + 1, x + SIZE - 1, y + 2, 0x55000000);
        g.fill(x + 1, y + 2, x + 2, y + SIZE - 1, 0x33000000);
        // The lip lies over the bottom row of the rim, at y + 17.
        g.fill(x + 1, y + SIZE - 1, x + SIZE - 1, y + SIZE, 0x22FFFFFF);
    }
}
