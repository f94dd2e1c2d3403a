// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The biome at a quarter position. */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
