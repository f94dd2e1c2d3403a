// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Right of and above the pointer, flipped left and kept on screen when it would run off. */
public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {}

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int width, int height) {
        int px = x + 12;
        int py = y - 12;
        if (px + width > screenWidth) px = Math.max(x - 24 - width, 4);
        if (py + height + 3 > screenHeight) py = screenHeight - height - 3;
        return new Vector2i(px, Math.max(py, 4));
    }
}
