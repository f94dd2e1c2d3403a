// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** Reads enchantments off item stacks. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** The level of {@code enchantment} on {@code stack}, 0 when it has none. */
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

}
