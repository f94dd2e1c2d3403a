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

    /** A dimension as a data pack writes it: the registered dimension type's name and the generator. */
    public static final com.mojang.serialization.Codec<LevelStem> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    ResourceKey.codec(Registries.DIMENSION_TYPE).<Holder<DimensionType>>flatXmap(
                            key -> net.minecraft.core.registries.BuiltInRegistries.forKey(Registries.DIMENSION_TYPE).get(key)
                                    .<com.mojang.serialization.DataResult<Holder<DimensionType>>>map(com.mojang.serialization.DataResult::success)
                                    .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown dimension type " + key)),
                            holder -> holder.unwrapKey().map(com.mojang.serialization.DataResult::success)
                                    .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unregistered dimension type")))
                            .fieldOf("type").forGetter(LevelStem::type),
                    ChunkGenerator.CODEC.fieldOf("generator").forGetter(LevelStem::generator))
                    .apply(i, LevelStem::new));

    public LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
        this(type, generator, Optional.empty());
    }
}
