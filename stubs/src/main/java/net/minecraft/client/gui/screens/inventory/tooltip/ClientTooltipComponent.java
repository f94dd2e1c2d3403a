// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;

/** One line or block of a tooltip. */
public interface ClientTooltipComponent {
}
