// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay
package net.minecraft.world.item.component;

/** Which parts of a tooltip are shown; the stand-in shows all. */
public record TooltipDisplay(boolean hideTooltip) {
}
