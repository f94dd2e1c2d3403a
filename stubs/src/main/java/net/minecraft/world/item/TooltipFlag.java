// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag
package net.minecraft.world.item;

/** Whether tooltips show the advanced details (F3+H). */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
