// Stand-in for Minecraft's net.minecraft.world.level.block.TransparentBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A transparent block. */
public abstract class TransparentBlock extends Block {
    protected TransparentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
