// Stand-in for Minecraft's net.minecraft.world.level.EmptyBlockGetter
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A world of nothing but air. */
public enum EmptyBlockGetter implements BlockGetter {
    /**
     * The game's gives height 0; this inherits 384.
     */
    INSTANCE;

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }
}
