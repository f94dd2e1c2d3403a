package com.melnevex.adventure.creature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelReader;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

import org.jspecify.annotations.Nullable;

/**
 * Per-mob spawn conditions, as an entity-type data map: an optional water
 * depth band and a light range within 0..15.
 */
public record SpawnConditions(Optional<DepthBand> depth, int minLight, int maxLight) {
    /**
     * Light is written as a two-element list [min, max]. It is checked on decode rather than by
     * throwing in the constructor.
     */
    private static final Codec<int[]> LIGHT = Codec.INT.listOf().comapFlatMap(
            SpawnConditions::light, l -> List.of(l[0], l[1]));

    /**
     * When "light" is absent the range defaults to 0..15, which allows any light level. When
     * "depth_m" is absent there is no depth check.
     */
    public static final Codec<SpawnConditions> CODEC = RecordCodecBuilder.create(i -> i.group(
            DepthBand.CODEC.optionalFieldOf("depth_m").forGetter(SpawnConditions::depth),
            LIGHT.optionalFieldOf("light", new int[]{0, 15})
                    .forGetter(c -> new int[]{c.minLight, c.maxLight})
    ).apply(i, (depth, light) -> new SpawnConditions(depth, light[0], light[1])));

    public static final DataMapType<EntityType<?>, SpawnConditions> TYPE = DataMapType.builder(
            Identifier.fromNamespaceAndPath("melnevex_adventure", "spawn_conditions"),
            Registries.ENTITY_TYPE, CODEC).build();

    /**
     * Values built in code must follow the same 0 <= min <= max <= 15 rule that the codec enforces
     * for data.
     */
    public SpawnConditions {
        if (minLight < 0 || maxLight > 15 || maxLight < minLight) {
            throw new IllegalArgumentException(
                    "light " + minLight + ".." + maxLight + ": need 0 <= min <= max <= 15");
        }
    }

    /**
     * Wrong length or order gives a codec error instead of an exception, so one bad entry is
     * reported rather than crashing the load.
     */
    private static DataResult<int[]> light(List<Integer> l) {
        if (l.size() != 2) {
            return DataResult.error(() -> "light is [min, max] from 0 to 15, not " + l);
        }
        int min = l.get(0), max = l.get(1);
        return min >= 0 && max <= 15 && max >= min
                ? DataResult.success(new int[]{min, max})
                : DataResult.error(() -> "light " + l + ": need 0 <= min <= max <= 15");
    }

    /** The conditions declared for the type, or null if it has no entry. */
    public static @Nullable SpawnConditions of(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type).getData(TYPE);
    }

    /** The declared depth band, or null when none is declared. */
    public static @Nullable DepthBand band(EntityType<?> type) {
        SpawnConditions c = of(type);
        return c == null ? null : c.depth.orElse(null);
    }

    /** Whether the light level lies within the declared range. */
    public boolean lightAllows(int light) {
        return light >= minLight && light <= maxLight;
    }

    /** Checks a known depth and light level; {@code ignoreLight} skips the light check. */
    public boolean allows(int depthM, int light, boolean ignoreLight) {
        // With no band declared, any depth passes.
        return (ignoreLight || lightAllows(light))
                && depth.map(b -> b.contains(depthM)).orElse(true);
    }

    /** Checks the light at {@code pos} unless the spawn reason ignores light, then,
     * if a depth band is declared, the water depth measured upward from {@code pos}. */
    public boolean allows(LevelReader level, BlockPos pos, EntitySpawnReason reason) {
        // Spawn reasons that ignore light, such as spawn eggs, skip only the light check and still
        // apply the depth band.
        if (!EntitySpawnReason.ignoresLightRequirements(reason)
                && !lightAllows(level.getRawBrightness(pos, 0))) return false;
        return depth.isEmpty()
                || depth.get().contains(WaterDepth.at(level, pos, depth.get().max()));
    }
}
