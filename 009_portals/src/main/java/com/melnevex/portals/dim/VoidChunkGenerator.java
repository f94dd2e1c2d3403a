/*
 * Generates chunks that are empty except for bedrock layers laid from the chunk's lowest y upward,
 * with the count clamped to 0..64. buildTerrain places the blocks and updates two worldgen
 * heightmaps. getBaseHeight, getBaseColumn and getSpawnHeight report the same floor from the
 * level's height range without touching chunks. The biome source is a FixedBiomeSource over the
 * given biome, and the codec always supplies the void biome. The structure state gets no structure
 * sets, and decoration and mob spawning do nothing.
 */
package com.melnevex.portals.dim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.jspecify.annotations.Nullable;

/** Generator for empty dimensions, with an optional bedrock floor of configurable thickness at the bottom. */
public final class VoidChunkGenerator extends ChunkGenerator {
    public static final int MAX_LAYER_THICKNESS = 64;
    /** Set 0 for no floor at all. */
    public static final int DEFAULT_LAYER_THICKNESS = 1;

    /**
     * The biome is fetched from the registry ops rather than from the data, so only
     * layer_thickness is read or written; values outside 0..64 fail decoding rather than being
     * clamped.
     */
    public static final MapCodec<VoidChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    RegistryOps.retrieveElement(Biomes.THE_VOID),
                    Codec.intRange(0, MAX_LAYER_THICKNESS)
                            .optionalFieldOf("layer_thickness", DEFAULT_LAYER_THICKNESS)
                            .forGetter(VoidChunkGenerator::layerThickness))
            .apply(instance, VoidChunkGenerator::new));

    private static final BlockState FLOOR = Blocks.BEDROCK.defaultBlockState();
    // Reported values only; the floor itself is placed from the chunk's own height range.
    private static final int REPORTED_MIN_Y = 0;
    private static final int REPORTED_GEN_DEPTH = 384;

    private final Holder.Reference<Biome> biome;
    private final int layerThickness;

    public VoidChunkGenerator(Holder.Reference<Biome> biome, int layerThickness) {
        super(new FixedBiomeSource(biome));
        this.biome = biome;
        // Clamped again for direct callers: 100 becomes 64, and -3 becomes 0.
        this.layerThickness = Mth.clamp(layerThickness, 0, MAX_LAYER_THICKNESS);
    }

    public static VoidChunkGenerator of(Holder.Reference<Biome> biome) {
        return new VoidChunkGenerator(biome, DEFAULT_LAYER_THICKNESS);
    }

    public int layerThickness() {
        return layerThickness;
    }

    public Holder.Reference<Biome> biome() {
        return biome;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> registry, RandomState noiseCfg,
            long seed) {
        // Built with an empty stream of structure sets, so no structure placements are offered.
        return ChunkGeneratorStructureState.createForFlat(noiseCfg, seed, getOrigin(noiseCfg), biomeSource, Stream.empty());
    }

    /**
     * No features or decorations are placed.
     */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {}

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState noiseCfg,
            StructureManager structureManager, BiomeManager biomeAccess, @Nullable WorldGenRegion region,
            Set<Holder<Biome>> carvingMasks) {
        // Zero thickness skips the fill and leaves the chunk all air.
        if (layerThickness > 0) {
            var pos = new BlockPos.MutableBlockPos();
            var oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
            var worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
            // Capped at the chunk height; e.g. a thickness of 64 in a 48-block-tall world fills 48
            // layers.
            int layers = Math.min(layerThickness, chunk.getHeight());
            for (int i = 0; i < layers; i++) {
                int y = chunk.getMinY() + i;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        chunk.setBlockState(pos.set(x, y, z), FLOOR);
                        // Both worldgen heightmaps are updated with each block so they reflect the
                        // floor.
                        oceanFloor.update(x, y, z, FLOOR);
                        worldSurface.update(x, y, z, FLOOR);
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState noiseCfg) {
        int layers = Math.min(layerThickness, level.getHeight());
        // For heightmap types that count bedrock as opaque this is the first y above the floor,
        // otherwise the bottom; with minY -64 and 3 layers it is -61.
        return layers > 0 && type.isOpaque().test(FLOOR) ? level.getMinY() + layers : level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState noiseCfg) {
        // One entry per block of height, bottom first: the lowest layers entries are bedrock and
        // the rest are air.
        BlockState[] column = new BlockState[level.getHeight()];
        int layers = Math.min(layerThickness, column.length);
        for (int i = 0; i < column.length; i++) {
            column[i] = i < layers ? FLOOR : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(level.getMinY(), column);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        // At least 1 even with no floor, so spawn is never at the very bottom; with minY 0 and 5
        // layers the spawn height is 5.
        int layers = Mth.clamp(layerThickness, 1, level.getHeight());
        return level.getMinY() + layers;
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {}

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState noiseCfg, BlockPos pos,
            SamplerContext sampler) {
        info.add("Hard Hoof void floor: " + layerThickness + " layer(s)");
    }

    @Override
    public int getMinY() {
        return REPORTED_MIN_Y;
    }

    @Override
    public int getGenDepth() {
        return REPORTED_GEN_DEPTH;
    }

    @Override
    public int getSeaLevel() {
        return REPORTED_MIN_Y;
    }
}
