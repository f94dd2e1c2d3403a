// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ItemSupplier
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

/** An entity drawn as an item stack (thrown items, fireballs). */
public interface ItemSupplier {
    ItemStack getItem();
}
