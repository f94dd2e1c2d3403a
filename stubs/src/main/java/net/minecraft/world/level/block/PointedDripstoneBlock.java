// Stand-in for Minecraft's net.minecraft.world.level.block.PointedDripstoneBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A pointed dripstone block. */
public class PointedDripstoneBlock extends Block {
    public PointedDripstoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
