// Stand-in for Minecraft's net.minecraft.world.inventory.ClickAction
package net.minecraft.world.inventory;

/** Which button clicked a slot. */
public enum ClickAction {
    PRIMARY,
    SECONDARY
}
