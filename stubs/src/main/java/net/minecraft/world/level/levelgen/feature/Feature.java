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
    MapCodec<? extends Feature> codec();

    /** Places the feature at {@code origin}; whether anything was placed. */
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
