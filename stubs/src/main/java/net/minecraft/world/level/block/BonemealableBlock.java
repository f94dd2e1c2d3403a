// Stand-in for Minecraft's net.minecraft.world.level.block.BonemealableBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A block bone meal makes grow. */
public interface BonemealableBlock {
    /** Whether bone meal may be used on it at all. */
    boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state);

    /** Whether this use of bone meal succeeds. */
    boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state);

    /** Grows it. */
    void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state);

    /** Whether bone meal from {@code source} may be used on it; by default as any bone meal. */
    default boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return isValidBonemealTarget(level, pos, state);
    }

    default boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return isBonemealSuccess(level, random, pos, state);
    }

    default void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        performBonemeal(level, random, pos, state);
    }
}
