// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DebugLevelSource
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.jspecify.annotations.Nullable;

/** The debug world: every block state laid out on a grid; the stand-in lays only its barrier floor. */
public class DebugLevelSource extends ChunkGenerator {
    public DebugLevelSource(Holder.Reference<Biome> biome) {
        super(new net.minecraft.world.level.biome.FixedBiomeSource(biome));
    }

    /** The block at height {@code y} of every column. */
    protected BlockState blockAt(int y) {
        return y == 60 ? Blocks.BARRIER.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        // Writes nothing and always decodes to this same instance, unlike the game's codec, which
        // builds a new generator.
        return MapCodec.unit(this);
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager, @Nullable WorldGenRegion carverBiomeRegion,
            Set<Holder<Biome>> possibleBiomes) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = chunk.getMinY(); y < chunk.getMinY() + chunk.getHeight(); y++) {
            BlockState state = blockAt(y);
            if (state.isAir()) continue;
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    chunk.setBlockState(cursor.set(x, y, z), state);
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        // Ignores the heightmap type and scans down to the barrier, so a level from 0 to 255
        // answers 61; the game's debug generator always answers 0.
        for (int y = heightAccessor.getMinY() + heightAccessor.getHeight() - 1; y >= heightAccessor.getMinY(); y--)
            if (!blockAt(y).isAir()) return y + 1;
        return heightAccessor.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        BlockState[] column = new BlockState[heightAccessor.getHeight()];
        for (int i = 0; i < column.length; i++) column[i] = blockAt(heightAccessor.getMinY() + i);
        return new NoiseColumn(heightAccessor.getMinY(), column);
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos,
            SamplerContext samplerContext) {
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public int getMinY() {
        return 0;
    }

    @Override
    public int getGenDepth() {
        return 256;
    }
}
