// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.RandomSelectorFeature
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Places the first of its features whose chance comes up, or the default one. */
public record RandomSelectorFeature(List<WeightedPlacedFeature> features, Holder<PlacedFeature> defaultFeature)
        implements Feature {
    @Override
    public MapCodec<? extends Feature> codec() {
        // Writes neither the choices nor the default; decoding returns this instance.
        return MapCodec.unit(this);
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        for (WeightedPlacedFeature entry : features) {
            if (random.nextFloat() < entry.chance()) {
                return entry.feature().value().feature().value().place(level, generator, random, origin);
            }
        }
        return defaultFeature.value().feature().value().place(level, generator, random, origin);
    }
}
