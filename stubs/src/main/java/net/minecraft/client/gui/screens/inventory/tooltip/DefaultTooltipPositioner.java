// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Right of and above the pointer, flipped left and kept on screen when it would run off. */
public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    /**
     * Lacks Minecraft's positionTooltip, so this stub places nothing.
     */
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {}

}
