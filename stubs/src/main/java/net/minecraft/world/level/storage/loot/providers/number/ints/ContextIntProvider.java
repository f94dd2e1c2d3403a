// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider
package net.minecraft.world.level.storage.loot.providers.number.ints;

/** A whole number worked out in context, such as how long an item burns. */
public interface ContextIntProvider {
    /** The number; the stand-in's providers are fixed. */
    int getInt();
}
