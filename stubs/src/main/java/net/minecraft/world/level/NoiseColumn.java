// Stand-in for Minecraft's net.minecraft.world.level.NoiseColumn
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** One column of blocks a generator would make, from {@code minY} up. */
public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState getBlock(int y) {
        int i = y - minY;
        return i < 0 || i >= column.length ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : column[i];
    }

    public BlockState getBlockState(BlockPos pos) {
        return getBlock(pos.getY());
    }
}
