// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions
package net.minecraft.world.level.levelgen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

/** The dimensions a new world is made with. */
public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public Optional<LevelStem> get(ResourceKey<LevelStem> key) {
        return Optional.ofNullable(dimensions.get(key));
    }

    /** The dimensions with the overworld's type and generator replaced. */
    public static Map<ResourceKey<LevelStem>, LevelStem> withOverworld(Map<ResourceKey<LevelStem>, LevelStem> dimensions,
            Holder<DimensionType> type, ChunkGenerator generator) {
        Map<ResourceKey<LevelStem>, LevelStem> out = new LinkedHashMap<>(dimensions);
        out.put(LevelStem.OVERWORLD, new LevelStem(type, generator));
        return out;
    }

    /** Whether the overworld is the plain one, which older worlds can be upgraded from. */
    public static boolean isStableOverworld(LevelStem dimension) {
        // Looks only at the dimension type, where the game's check also wants the overworld's
        // multi-noise biome source.
        return dimension.type().unwrapKey().filter(BuiltinDimensionTypes_OVERWORLD()::equals).isPresent();
    }

    private static ResourceKey<DimensionType> BuiltinDimensionTypes_OVERWORLD() {
        return net.minecraft.world.level.dimension.BuiltinDimensionTypes.OVERWORLD;
    }

    /** The overworld's generator. */
    public net.minecraft.world.level.chunk.ChunkGenerator overworld() {
        LevelStem stem = dimensions.get(LevelStem.OVERWORLD);
        if (stem == null) throw new IllegalStateException("the world has no overworld");
        return stem.generator();
    }
}
