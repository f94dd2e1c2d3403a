// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The level a feature is placed in while a chunk generates. */
public interface WorldGenLevel extends LevelHeightAccessor {
    long getSeed();

    BlockState getBlockState(BlockPos pos);

    net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z);

    net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    /** The biome at a block: that of its quarter cell. */
    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        // This is a plain shift by two. The game's level blurs biome borders with the seeded biome
        // zoom instead.
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }
}
