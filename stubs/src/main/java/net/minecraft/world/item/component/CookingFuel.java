// Stand-in for Minecraft's net.minecraft.world.item.component.CookingFuel
package net.minecraft.world.item.component;

import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;

/** Marks an item as furnace fuel, with how many ticks it burns. */
public record CookingFuel(ContextIntProvider burnTime) {
}
