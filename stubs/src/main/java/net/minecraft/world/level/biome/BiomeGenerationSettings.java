// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** What a biome grows: its carvers, and its features per generation step. */
public final class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(HolderSet.empty(), List.of());

    private final HolderSet<WorldCarver> carvers;
    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(HolderSet<WorldCarver> carvers, List<HolderSet<PlacedFeature>> features) {
        this.carvers = carvers;
        this.features = List.copyOf(features);
    }

    public HolderSet<WorldCarver> getCarvers() {
        return carvers;
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }
}
