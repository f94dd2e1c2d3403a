// Stand-in for Minecraft's net.minecraft.world.item.Rarity
package net.minecraft.world.item;

/** How rare an item is, which colours its name. */
public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
