// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory
package net.minecraft.world.effect;

/** Whether an effect helps, harms, or neither. */
public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
