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

    /** One weighted mob of a biome's list, as a data pack writes it: {@code type}, {@code weight}, {@code minCount}, {@code maxCount}. */
    public static final com.mojang.serialization.Codec<net.minecraft.util.random.Weighted<SpawnerData>> ENTRY =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("type").forGetter(w -> w.value().type()),
                    com.mojang.serialization.Codec.INT.fieldOf("weight").forGetter(net.minecraft.util.random.Weighted::weight),
                    com.mojang.serialization.Codec.INT.fieldOf("minCount").forGetter(w -> w.value().minCount()),
                    com.mojang.serialization.Codec.INT.fieldOf("maxCount").forGetter(w -> w.value().maxCount()))
                    .apply(i, (type, weight, min, max) -> new net.minecraft.util.random.Weighted<>(new SpawnerData(type, min, max), weight)));

    /** A biome's {@code spawners}: each category's name (in lower case) to its weighted mobs. */
    public static final com.mojang.serialization.Codec<MobSpawnSettings> CODEC = com.mojang.serialization.Codec.unboundedMap(
            com.mojang.serialization.Codec.STRING.xmap(name -> MobCategory.valueOf(name.toUpperCase(java.util.Locale.ROOT)),
                    category -> category.name().toLowerCase(java.util.Locale.ROOT)),
            ENTRY.listOf().xmap(WeightedList::of, WeightedList::unwrap))
            .xmap(spawners -> spawners.isEmpty() ? EMPTY : new MobSpawnSettings(spawners), settings -> settings.spawners);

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
