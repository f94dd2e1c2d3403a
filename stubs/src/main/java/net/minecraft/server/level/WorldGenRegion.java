// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/** The chunks around one generating chunk, as the generator sees them. */
public class WorldGenRegion implements net.minecraft.world.level.WorldGenLevel {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    public long getSeed() {
        return level.getSeed();
    }

    // What a feature reads and writes goes to the level.
    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return level.setBlock(pos, state, flags);
    }

    @Override
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return level.getHeight(type, x, z);
    }

    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return level.getBiome(new net.minecraft.core.BlockPos(quartX << 2, quartY << 2, quartZ << 2));
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getMaxY() {
        return level.getMaxY();
    }

    /** A chunk of the region; every chunk of the stand-in's levels is there at any status. */
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        // Status and require are ignored; the game's region answers only for its own chunks,
        // failing or giving null for others.
        return level.getChunk(chunkX, chunkZ);
    }
}
