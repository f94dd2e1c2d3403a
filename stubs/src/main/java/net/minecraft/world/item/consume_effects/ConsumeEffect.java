// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.ConsumeEffect
package net.minecraft.world.item.consume_effects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Something that happens when an item is eaten or drunk. */
public interface ConsumeEffect {
    /** Applies it; true when it did anything. */
    boolean apply(Level level, ItemStack stack, LivingEntity user);
}
