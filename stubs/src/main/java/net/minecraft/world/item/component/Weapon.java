// Stand-in for Minecraft's net.minecraft.world.item.component.Weapon
package net.minecraft.world.item.component;

/** Marks an item as a weapon: how much it wears per hit, and how long it disables a shield. */
public record Weapon(int itemDamagePerAttack, float disableBlockingForSeconds) {
}
