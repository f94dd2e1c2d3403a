// Stand-in for Minecraft's net.minecraft.world.item.component.BlocksAttacks
package net.minecraft.world.item.component;

/** Lets an item block attacks while raised, as a shield does: after a delay, and disabled for a while by axes. */
public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {
}
