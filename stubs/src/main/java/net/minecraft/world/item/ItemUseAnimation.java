// Stand-in for Minecraft's net.minecraft.world.item.ItemUseAnimation
package net.minecraft.world.item;

/** How an item looks while it is being used. */
public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH,
    BUNDLE
}
