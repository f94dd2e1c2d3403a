// Stand-in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator
package net.minecraft.world.level;

/** Decides what an explosion may break and hurt; the default lets it break and hurt everything in reach. */
public class ExplosionDamageCalculator {
}
