// Stand-in for Minecraft's net.minecraft.world.level.ScheduledTickAccess
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/** Where blocks and fluids ask for later ticks. */
public interface ScheduledTickAccess {
    void scheduleTick(BlockPos pos, Block block, int delay);

    /**
     * Does nothing in this stub, unlike Minecraft, which schedules the fluid tick.
     */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }
}
