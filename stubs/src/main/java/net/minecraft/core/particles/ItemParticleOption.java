// Stand-in for Minecraft's net.minecraft.core.particles.ItemParticleOption
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A particle drawn with an item's texture. */
public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) implements ParticleOptions {
    public ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) {
        this(type, new ItemStack(item));
    }

}
