// Stand-in for Minecraft's net.minecraft.world.level.block.IronBarsBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Bars or a pane: thin, joining its neighbours. */
public class IronBarsBlock extends Block {
    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
