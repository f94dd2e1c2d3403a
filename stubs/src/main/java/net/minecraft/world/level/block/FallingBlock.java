// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A block that falls when nothing holds it up: sand, gravel. */
public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether a falling block drops through this state: air, fluid or a block that gives way. */
    public static boolean isFree(BlockState state) {
        return state.isAir() || !state.getFluidState().isEmpty() || state.getBlock() instanceof LiquidBlock;
    }
}
