// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSource
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;

/** Biomes picked by climate noise from a preset of climate points. */
public class MultiNoiseBiomeSource extends BiomeSource {
    private MultiNoiseBiomeSource(Holder<MultiNoiseBiomeSourceParameterList> parameters) {
    }

    public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> parameters) {
        return new MultiNoiseBiomeSource(parameters);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // This is always empty because the preset is dropped; the game lists the preset's biomes.
        return Stream.empty();
    }
}
