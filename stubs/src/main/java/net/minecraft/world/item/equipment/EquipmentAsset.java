// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAsset
package net.minecraft.world.item.equipment;

/** The look of worn equipment, named by a resource key. */
public interface EquipmentAsset {
}
