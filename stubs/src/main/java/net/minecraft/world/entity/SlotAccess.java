// Stand-in for Minecraft's net.minecraft.world.entity.SlotAccess
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** Read and write access to one stack's place, such as the cursor. */
public interface SlotAccess {
    boolean set(ItemStack stack);
}
