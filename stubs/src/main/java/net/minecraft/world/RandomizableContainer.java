// Stand-in for Minecraft's net.minecraft.world.RandomizableContainer
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

/**
 * A container that may still hold an unrolled loot table: the table is rolled into it the first
 * time it is opened, and cleared then.
 */
public interface RandomizableContainer extends Container {
    /** The table still to be rolled, or null once looted or when it never had one. */
    @Nullable ResourceKey<LootTable> getLootTable();

    void setLootTable(@Nullable ResourceKey<LootTable> lootTable);

    void setLootTableSeed(long seed);

    default void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        setLootTable(lootTable);
        setLootTableSeed(seed);
    }

}
