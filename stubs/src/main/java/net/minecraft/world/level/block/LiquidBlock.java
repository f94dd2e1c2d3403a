// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;

/** A block that is a fluid: water or lava. */
public class LiquidBlock extends Block {
    protected final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** How high the fluid stands: 0 for a source, 1 to 7 as it flows away, 8 and up falling. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LEVEL =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.LEVEL;
}
