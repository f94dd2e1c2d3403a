// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.TreeFeature
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A vanilla tree: the plainest oak, a trunk of four to six logs under a blob of leaves. */
public record TreeFeature() implements Feature {
    /**
     * Carries no fields, so every tree decodes to the same plain oak, where the game's tree codec
     * reads trunk, foliage and their placers.
     */
    public static final MapCodec<TreeFeature> CODEC = MapCodec.unit(TreeFeature::new);

    @Override
    public MapCodec<? extends Feature> codec() {
        return CODEC;
    }

    /** Grows the oak at {@code origin} when it stands on soil with room for its trunk; leaves fill only air. */
    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        int height = 4 + random.nextInt(3);
        if (!level.getBlockState(origin.below()).is(BlockTags.DIRT) || origin.getY() + height + 1 > level.getMaxY()) return false;
        for (int y = 0; y < height; y++) if (!level.getBlockState(origin.above(y)).isAir()) return false;
        for (int y = 0; y < height; y++) level.setBlock(origin.above(y), Blocks.OAK_LOG.defaultBlockState(), 2);
        // Two wide layers beside the top of the trunk, two narrow ones over it; the wide layers' corners come and go.
        for (int y = height - 3; y <= height; y++) {
            int r = y >= height - 1 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) == r && Math.abs(dz) == r && (r == 1 || random.nextBoolean())) continue;
                    BlockPos at = origin.offset(dx, y, dz);
                    if (!level.getBlockState(at).isAir()) continue;
                    // How many steps the leaf is from the nearest log.
                    int distance = Math.abs(dx) + Math.abs(dz) + (y >= height ? 1 : 0);
                    level.setBlock(at, Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, Math.clamp(distance, 1, 7)), 2);
                }
            }
        }
        return true;
    }
}
