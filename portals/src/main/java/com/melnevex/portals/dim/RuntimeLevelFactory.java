/*
 * Rebuilds a runtime dimension's LevelStem from its stored definition. The dimension type is
 * looked up in the server's registries, and a fresh chunk generator is made from the definition's
 * GeneratorSpec, with one branch per generator kind. The class also supplies the executor that new
 * levels do background work on.
 */
package com.melnevex.portals.dim;

import com.melnevex.portals.dim.planet.PlanetBiomeSource;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetSettings;

import java.util.Optional;
import java.util.concurrent.Executor;

import net.minecraft.util.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DebugLevelSource;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset;

/** Turns a stored {@link DimensionDefinition} into the parts a new server level is built from. */
public final class RuntimeLevelFactory {
    private RuntimeLevelFactory() {
    }

    /**
     * The level stem of a runtime dimension: its registered type and a generator rebuilt from its
     * recipe. A non-zero recipe seed overrides the world seed.
     */
    public static LevelStem buildStem(MinecraftServer server, DimensionDefinition definition) {
        RegistryAccess registries = server.registryAccess();
        // A definition whose type is not registered on this server throws here, with no fallback
        // type.
        Holder<DimensionType> type = registries.lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(definition.type());
        GeneratorSpec spec = definition.generator();
        // A seed of 0 means no seed of its own: the stem gets an empty Optional and the world seed
        // applies. Any other value, such as 42, becomes that stem's seed.
        Optional<Long> seed = spec.seed() != 0L ? Optional.of(spec.seed()) : Optional.empty();
        return new LevelStem(type, generator(registries, spec), seed);
    }

    private static ChunkGenerator generator(RegistryAccess registries, GeneratorSpec spec) {
        HolderGetter<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        return switch (spec.kind()) {
            // The void generator is given the_void as its only biome.
            case VOID -> VoidChunkGenerator.of(biomes.getOrThrow(Biomes.THE_VOID));
            case FLAT -> {
                Holder<FlatLevelGeneratorPreset> preset = registries.lookupOrThrow(Registries.FLAT_LEVEL_GENERATOR_PRESET)
                        .getOrThrow(ResourceKey.create(Registries.FLAT_LEVEL_GENERATOR_PRESET,
                                spec.preset().orElse(GeneratorSpec.DEFAULT_FLAT_PRESET)));
                yield new FlatLevelSource(preset.value().settings());
            }
            // Biomes always come from the overworld multi-noise parameter list; only the noise
            // settings come from the spec. A spec without noise settings throws
            // NoSuchElementException.
            case NOISE -> new NoiseBasedChunkGenerator(
                    MultiNoiseBiomeSource.createFromPreset(registries.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                            .getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD)),
                    registries.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(spec.noiseSettingsKey().orElseThrow()));
            // The debug generator is given plains as its biome.
            case DEBUG -> new DebugLevelSource(biomes.getOrThrow(Biomes.PLAINS));
            case PLANET -> {
                // A planet spec must carry its settings. The same settings object goes to both the
                // biome source and the generator, so they describe the same planet.
                PlanetSettings settings = spec.planet().orElseThrow();
                yield new PlanetChunkGenerator(new PlanetBiomeSource(biomes, settings), settings);
            }
            // External dimensions are never built here; reaching this branch always throws.
            case EXTERNAL -> throw new IllegalStateException("an external dimension's generator belongs to its owner");
        };
    }

    /** The executor new levels do their background work on. */
    public static Executor levelExecutor() {
        // Returns the game's shared background executor rather than creating a new one.
        return Util.backgroundExecutor();
    }
}
