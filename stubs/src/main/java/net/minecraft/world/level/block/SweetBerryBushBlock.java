// Stand-in for Minecraft's net.minecraft.world.level.block.SweetBerryBushBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A sweet berry bush; it grows berries and pricks what walks through it. The stand-in has no growth stages, so bone meal does nothing. */
public class SweetBerryBushBlock extends Block implements BonemealableBlock {
    public SweetBerryBushBlock(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // Minecraft answers true until the bush reaches its last age, three.
        return false;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // Minecraft always answers true.
        return false;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
    }
}
