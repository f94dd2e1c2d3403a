// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** An enchantment: its name and its highest level. What it does lives in the game's data. */
public record Enchantment(Component description, int maxLevel) {
}
