// Stand-in for Minecraft's net.minecraft.world.level.block.CocoaBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** Cocoa pods on a jungle log; they grow in three stages. The stand-in has no growth stages, so bone meal does nothing. */
public class CocoaBlock extends Block implements BonemealableBlock {
    public CocoaBlock(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // Minecraft's cocoa takes bone meal until its age reaches 2 and grows one stage per use.
        return false;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return false;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
    }
}
