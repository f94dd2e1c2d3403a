// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator
package net.minecraft.world.level.chunk;

/** Makes a level's terrain. */
public abstract class ChunkGenerator {
    public abstract int getSeaLevel();

    protected final net.minecraft.world.level.biome.BiomeSource biomeSource;
    private final java.util.function.Function<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>,
            net.minecraft.world.level.biome.BiomeGenerationSettings> generationSettingsGetter;

    protected ChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource) {
        this(biomeSource, biome -> biome.value().getGenerationSettings());
    }

    protected ChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource,
            java.util.function.Function<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>,
                    net.minecraft.world.level.biome.BiomeGenerationSettings> generationSettingsGetter) {
        this.biomeSource = biomeSource;
        this.generationSettingsGetter = generationSettingsGetter;
    }

    protected abstract com.mojang.serialization.MapCodec<? extends ChunkGenerator> codec();

    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** Any generator, as a data pack writes it: its registered codec's name under {@code type}, then that codec's fields. */
    public static final com.mojang.serialization.Codec<ChunkGenerator> CODEC = new com.mojang.serialization.MapCodec<ChunkGenerator>() {
        @Override
        public <T> com.mojang.serialization.DataResult<ChunkGenerator> decode(com.mojang.serialization.DynamicOps<T> ops,
                java.util.Map<String, T> fields) {
            if (!fields.containsKey("type")) return com.mojang.serialization.DataResult.error(() -> "No generator type");
            return net.minecraft.resources.Identifier.CODEC.parse(ops, fields.get("type")).flatMap(id ->
                    net.minecraft.core.registries.BuiltInRegistries.forKey(net.minecraft.core.registries.Registries.CHUNK_GENERATOR)
                            .getOptional(id)
                            .<com.mojang.serialization.DataResult<ChunkGenerator>>map(codec -> codec.decode(ops, fields).map(g -> (ChunkGenerator) g))
                            .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown generator type " + id)));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<java.util.Map<String, T>> encode(ChunkGenerator input,
                com.mojang.serialization.DynamicOps<T> ops, java.util.Map<String, T> fields) {
            com.mojang.serialization.MapCodec<ChunkGenerator> codec = (com.mojang.serialization.MapCodec<ChunkGenerator>) input.codec();
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries
                    .forKey(net.minecraft.core.registries.Registries.CHUNK_GENERATOR).getKey(input.codec());
            fields.put("type", ops.createString(id.toString()));
            return codec.encode(input, ops, fields);
        }
    }.codec();



    /** Where structures may start for this generator's seed. */
    public ChunkGeneratorStructureState createState(
            net.minecraft.core.HolderLookup<net.minecraft.world.level.levelgen.structure.StructureSet> structureSets,
            net.minecraft.world.level.levelgen.RandomState randomState, long levelSeed) {
        // Ignores the structure sets, the random state and the generator's biome source, unlike
        // Minecraft, whose state is built from the given structure sets so that their structures
        // can be placed.
        return new ChunkGeneratorStructureState(levelSeed);
    }

    /** The point structure spread is measured from. */
    public net.minecraft.core.BlockPos getOrigin(net.minecraft.world.level.levelgen.RandomState randomState) {
        return net.minecraft.core.BlockPos.ZERO;
    }

    /** Starts the structures of a chunk; the stand-in's registries hold no structures to start. */
    public void createStructures(net.minecraft.core.RegistryAccess registries, ChunkGeneratorStructureState state,
            net.minecraft.world.level.StructureManager structureManager, ChunkAccess chunk,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> level) {
    }

    /**
     * Places the features of the biomes in a chunk, step by step: in each step, every feature that step of any of
     * the chunk's biomes holds (as this generator gives their settings), once, from the chunk's lowest corner, with a
     * random drawn from the level seed, the chunk, the step and the feature.
     */
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk,
            net.minecraft.world.level.StructureManager structureManager) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        // Samples biomes afresh from the biome source with a new RandomState of the level seed,
        // unlike Minecraft, which reads the biomes already stored in the chunk and its neighbours.
        net.minecraft.world.level.biome.BiomeResolver biomes = biomeSource.createResolver(
                new net.minecraft.world.level.levelgen.RandomState(level.getSeed()).sampler());
        java.util.Set<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> present = new java.util.LinkedHashSet<>();
        for (int qx = 0; qx < 4; qx++)
            for (int qz = 0; qz < 4; qz++)
                for (int qy = level.getMinY() >> 2; qy <= level.getMaxY() >> 2; qy++)
                    present.add(biomes.getNoiseBiome((pos.getMinBlockX() >> 2) + qx, qy, (pos.getMinBlockZ() >> 2) + qz));
        present.remove(null);
        net.minecraft.core.BlockPos origin = new net.minecraft.core.BlockPos(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ());
        for (int step = 0; step < net.minecraft.world.level.levelgen.GenerationStep.Decoration.values().length; step++) {
            java.util.Set<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.placement.PlacedFeature>> features = new java.util.LinkedHashSet<>();
            for (var biome : present) {
                var steps = generationSettingsGetter.apply(biome).features();
                if (step < steps.size()) steps.get(step).forEach(features::add);
            }
            int index = 0;
            for (var feature : features) {
                // This seed mixing is the stub's own, so placed features will not match
                // Minecraft's for the same seed; Minecraft seeds a WorldgenRandom from the
                // decoration seed and the step and feature index.
                net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(level.getSeed()
                        ^ pos.pack() * 0x9E3779B97F4A7C15L ^ (long) step << 48 ^ (long) index++ << 32);
                feature.value().place(level, this, random, origin);
            }
        }
    }

    public abstract java.util.concurrent.CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk,
            net.minecraft.world.level.levelgen.blending.Blender blender,
            net.minecraft.world.level.levelgen.RandomState randomState,
            net.minecraft.world.level.StructureManager structureManager,
            net.minecraft.world.level.biome.BiomeManager biomeManager,
            net.minecraft.server.level.@org.jspecify.annotations.Nullable WorldGenRegion carverBiomeRegion,
            java.util.Set<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> possibleBiomes);

    public abstract int getBaseHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type,
            net.minecraft.world.level.LevelHeightAccessor heightAccessor,
            net.minecraft.world.level.levelgen.RandomState randomState);

    public abstract net.minecraft.world.level.NoiseColumn getBaseColumn(int x, int z,
            net.minecraft.world.level.LevelHeightAccessor heightAccessor,
            net.minecraft.world.level.levelgen.RandomState randomState);

    /** The height new players spawn at. */
    public int getSpawnHeight(net.minecraft.world.level.LevelHeightAccessor heightAccessor) {
        return 64;
    }

    /** Spawns the mobs a new chunk starts with; the stand-in's biomes spawn none. */
    public void spawnOriginalMobs(net.minecraft.server.level.WorldGenRegion region) {
    }

    public abstract void addDebugScreenInfo(java.util.List<String> result,
            net.minecraft.world.level.levelgen.RandomState randomState, net.minecraft.core.BlockPos feetPos,
            net.minecraft.world.level.levelgen.densityfunction.SamplerContext samplerContext);

    public abstract int getMinY();

    public abstract int getGenDepth();

    /** Checks the generator's biomes and features; the stand-in's feature steps need no checks. */
    public void validate() {
    }

    /** Recomputes the features of each step from the biomes; the stand-in reads them as it decorates each chunk. */
    public void refreshFeaturesPerStep() {
    }
}
