// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Which mobs a biome spawns, per category. */
public final class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) {
        this.spawners = spawners.isEmpty() ? Map.of() : new EnumMap<>(spawners);
    }

    public WeightedList<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, WeightedList.of());
    }

    /** One mob a biome may spawn, in groups of {@code minCount} to {@code maxCount}. */
    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {
    }


    /** The mobs of the category that spawn naturally; the same list as {@link #getMobs}. */
    public WeightedList<SpawnerData> getMobsToSpawn(MobCategory category) {
        return getMobs(category);
    }
}
