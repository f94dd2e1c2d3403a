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

    /**
     * Looks loot tables up: a registered one, else the one shipped on the class path at
     * {@code data/<namespace>/loot_table/<path>.json} (each pool rolled its {@code rolls} times, an item entry picked by its {@code weight}, 1 when left out); none gives the empty table.
     */
    public static final class Holder {
        private final java.util.Map<ResourceKey<LootTable>, LootTable> shipped = new java.util.concurrent.ConcurrentHashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable table = BuiltInRegistries.forKey(Registries.LOOT_TABLE).getValue(key.identifier());
            return table != null ? table : shipped.computeIfAbsent(key, Holder::read);
        }

        private static LootTable read(ResourceKey<LootTable> key) {
            String file = "data/" + key.identifier().getNamespace() + "/loot_table/" + key.identifier().getPath() + ".json";
            java.net.URL url = Holder.class.getClassLoader().getResource(file);
            if (url == null) return LootTable.EMPTY;
            java.util.List<net.minecraft.util.random.WeightedList<net.minecraft.world.item.ItemStack>> rolls = new java.util.ArrayList<>();
            try (java.io.Reader in = new java.io.InputStreamReader(url.openStream(), java.nio.charset.StandardCharsets.UTF_8)) {
                for (var pool : com.google.gson.JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("pools")) {
                    java.util.List<net.minecraft.util.random.Weighted<net.minecraft.world.item.ItemStack>> entries = new java.util.ArrayList<>();
                    for (var entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                        var item = BuiltInRegistries.ITEM.getOptional(net.minecraft.resources.Identifier.parse(entry.getAsJsonObject().get("name").getAsString())).orElse(null);
                        var weight = entry.getAsJsonObject().get("weight");
                        if (item != null) entries.add(new net.minecraft.util.random.Weighted<>(new net.minecraft.world.item.ItemStack(item), weight == null ? 1 : weight.getAsInt()));
                    }
                    // Only plain integer rolls and item names with weights are read, and
                    // conditions, functions and bonus rolls are ignored, whereas the game's loot
                    // tables honour them and allow number-provider rolls.
                    rolls.addAll(java.util.Collections.nCopies(pool.getAsJsonObject().get("rolls").getAsInt(), net.minecraft.util.random.WeightedList.of(entries)));
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Failed to read " + file, e);
            }
            return new LootTable(rolls);
        }
    }
}
