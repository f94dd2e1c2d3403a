package com.melnevex.core.environment;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A block that holds water in its block state.
 */
public interface WaterCell {
    /** How much water a block in this state can hold. */
    int waterCapacity(BlockState state);

    /** How much water it holds right now. */
    int water(BlockState state);

    /** The same block state holding {@code waterMb}. */
    BlockState withWater(BlockState state, int waterMb);
}
