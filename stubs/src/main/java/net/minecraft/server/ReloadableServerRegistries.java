// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries a server reloads with its data packs: loot tables. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** Looks loot tables up; a key with no table gives the empty table. */
    public static final class Holder {
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable table = BuiltInRegistries.forKey(Registries.LOOT_TABLE).getValue(key.identifier());
            return table != null ? table : LootTable.EMPTY;
        }
    }
}
