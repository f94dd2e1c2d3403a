// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.OreFeature
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A vein of ore of up to {@code size} blocks. */
public record OreFeature(int size) implements Feature {
    @Override
    public MapCodec<? extends Feature> codec() {
        // The size is not written, and decoding always gives back this instance.
        return MapCodec.unit(this);
    }

    /** The stand-in's worlds are not decorated, so nothing is placed. */
    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return false;
    }
}
