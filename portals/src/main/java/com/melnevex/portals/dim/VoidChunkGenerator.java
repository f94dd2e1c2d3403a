/*
 * Generates a void dimension whose only blocks are an optional bedrock floor at the bottom of each
 * chunk, from 0 to 64 layers thick. The codec takes the void biome from the registry ops and reads
 * an optional layer thickness, which the constructor clamps again. buildTerrain writes the floor
 * into chunks and their world-gen heightmaps, while getBaseHeight, getBaseColumn and
 * getSpawnHeight work out the same floor from the thickness alone, without touching chunks.
 * Decoration, initial mob spawning and structure placement are left empty.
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

/**
 * A generator that generates nothing but air above optional bedrock layers.
 *
 * <p>Only the bedrock layers are written in terrain generation; decoration and mob spawning
 * are no-ops, no structures are placed, and the height queries report the floor so the
 * dimension still has a valid spawn point.</p>
 */
public final class VoidChunkGenerator extends ChunkGenerator {
    public static final int MAX_LAYER_THICKNESS = 64;
    public static final int DEFAULT_LAYER_THICKNESS = 1;

    /**
     * A missing thickness field decodes as 1, and only values in 0..64 decode. The biome is not a
     * stored field; it is looked up as THE_VOID from the registry ops, so every decoded generator
     * uses that biome.
     */
    public static final MapCodec<VoidChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    RegistryOps.retrieveElement(Biomes.THE_VOID),
                    Codec.intRange(0, MAX_LAYER_THICKNESS)
                            .optionalFieldOf("layer_thickness", DEFAULT_LAYER_THICKNESS)
                            .forGetter(VoidChunkGenerator::layerThickness))
                    .apply(instance, VoidChunkGenerator::new));

    private static final BlockState FLOOR = Blocks.BEDROCK.defaultBlockState();
    /**
     * These fixed values are returned by getMinY, getGenDepth and getSeaLevel whatever the level's
     * real height; floor placement and the height queries use the chunk or the height accessor
     * instead.
     */
    private static final int REPORTED_MIN_Y = 0;
    private static final int REPORTED_GEN_DEPTH = 384;

    private final Holder.Reference<Biome> biome;
    private final int layerThickness;

    public VoidChunkGenerator(Holder.Reference<Biome> biome, int layerThickness) {
        // FixedBiomeSource gives every position the single supplied biome.
        super(new FixedBiomeSource(biome));
        this.biome = biome;
        // Clamped again so that direct construction stays within the codec's range; for example,
        // 100 becomes 64 and -3 becomes 0.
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
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> structureSets,
            RandomState randomState,
            long levelSeed) {
        // Uses the flat-world structure state with an empty stream of structure sets, so no
        // structure placement is computed.
        return ChunkGeneratorStructureState.createForFlat(
                randomState,
                levelSeed,
                getOrigin(randomState),
                biomeSource,
                Stream.empty());
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(
            ChunkAccess chunk,
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            BiomeManager biomeManager,
            @Nullable WorldGenRegion carverBiomeRegion,
            Set<Holder<Biome>> possibleBiomes) {
        // The layer count is capped at the chunk height, and layers fill upward from
        // chunk.getMinY(). For example, thickness 3 with min Y -64 puts bedrock at y -64, -63 and
        // -62 across all 16×16 columns, and each block is also fed to both world-gen heightmaps.
        if (layerThickness > 0) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
            Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
            int layers = Math.min(layerThickness, chunk.getHeight());
            for (int layer = 0; layer < layers; layer++) {
                int y = chunk.getMinY() + layer;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        chunk.setBlockState(cursor.set(x, y, z), FLOOR);
                        oceanFloor.update(x, y, z, FLOOR);
                        worldSurface.update(x, y, z, FLOOR);
                    }
                }
            }
        }
        // All the work happens synchronously, so an already completed future is returned.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(
            int x,
            int z,
            Heightmap.Types type,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        // For heightmap types that treat bedrock as blocking, the result is the first free Y above
        // the floor; min Y -64 with thickness 1 gives -63. Otherwise, or with thickness 0, it is
        // the bottom Y.
        int layers = Math.min(layerThickness, heightAccessor.getHeight());
        if (layers > 0 && type.isOpaque().test(FLOOR)) {
            return heightAccessor.getMinY() + layers;
        }
        return heightAccessor.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // Index 0 is the accessor's min Y, so the column matches the floor that buildTerrain
        // writes.
        BlockState[] column = new BlockState[heightAccessor.getHeight()];
        int layers = Math.min(layerThickness, column.length);
        for (int i = 0; i < column.length; i++) {
            column[i] = i < layers ? FLOOR : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(heightAccessor.getMinY(), column);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        // The layer count is clamped to at least 1 here. With min Y 0 and thickness 0 this gives
        // 1; with thickness 5 it gives 5.
        int layers = Mth.clamp(layerThickness, 1, heightAccessor.getHeight());
        return heightAccessor.getMinY() + layers;
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion worldGenRegion) {
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos,
            SamplerContext samplerContext) {
        // Appends the floor thickness to the debug screen lines.
        result.add("Hard Hoof void floor: " + layerThickness + " layer(s)");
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
