// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A button block. */
public abstract class ButtonBlock extends Block {
    protected ButtonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
