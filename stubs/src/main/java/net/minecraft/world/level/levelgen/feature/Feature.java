// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Something placed in the world while a chunk generates, carrying its own configuration of type
 * {@code FC}.
 */
public interface Feature<FC> {
    /** A feature as a data pack writes it: its registered feature type under {@code type}, then that type's fields. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    com.mojang.serialization.Codec<Feature> DIRECT_CODEC = net.minecraft.core.registries.BuiltInRegistries
            .forKey(net.minecraft.core.registries.Registries.FEATURE_TYPE).byNameCodec()
            .dispatch(Feature::codec, codec -> (MapCodec<? extends Feature>) codec);

    /**
     * The game's features take their configuration at each place call; here each feature carries
     * its own fields and codec.
     */
    MapCodec<? extends Feature> codec();

    /** Places the feature at {@code origin}; whether anything was placed. */
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
