// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneWireBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A redstone wire block. */
public class RedstoneWireBlock extends Block {
    public RedstoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
