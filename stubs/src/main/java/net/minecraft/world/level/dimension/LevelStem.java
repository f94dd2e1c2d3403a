// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem
package net.minecraft.world.level.dimension;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** What a dimension is made of: its type, its generator, and a seed of its own if it has one. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator, Optional<Long> seedOverride) {
    public static final ResourceKey<LevelStem> OVERWORLD =
            ResourceKey.create(Registries.LEVEL_STEM, Identifier.withDefaultNamespace("overworld"));

    public LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
        this(type, generator, Optional.empty());
    }
}
