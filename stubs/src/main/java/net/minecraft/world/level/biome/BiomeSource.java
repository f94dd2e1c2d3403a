// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Where the biomes of a level come from. */
public abstract class BiomeSource {

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** The resolver that answers the biome at each quarter position. */
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // This method is abstract in the game. Here it and createResolver each call the other, so
        // a subclass must override one of them.
        return createResolver(sampler).getNoiseBiome(quartX, quartY, quartZ);
    }

    public void addDebugInfo(List<String> result, BlockPos pos, Climate.Sampler sampler) {
    }
}
