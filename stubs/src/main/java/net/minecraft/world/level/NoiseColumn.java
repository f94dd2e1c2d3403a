// Stand-in for Minecraft's net.minecraft.world.level.NoiseColumn
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

/** One column of blocks a generator would make, from {@code minY} up. */
public final class NoiseColumn {
    /**
     * Drops both arguments, unlike Minecraft, which stores them.
     */
    public NoiseColumn(int minY, BlockState[] column) {
    }
}
