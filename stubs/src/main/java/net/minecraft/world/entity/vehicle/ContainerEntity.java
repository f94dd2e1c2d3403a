// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ContainerEntity
package net.minecraft.world.entity.vehicle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

/** An entity with item slots, as a chest minecart or chest boat, that may carry a loot table. */
public interface ContainerEntity extends Container {
    /** The table still to be rolled, or null once looted or when it never had one. */
    @Nullable ResourceKey<LootTable> getContainerLootTable();



}
