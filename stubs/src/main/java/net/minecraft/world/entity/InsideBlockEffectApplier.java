// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier
package net.minecraft.world.entity;

/** Collects the effects blocks an entity stands in have on it this tick. */
public interface InsideBlockEffectApplier {
}
