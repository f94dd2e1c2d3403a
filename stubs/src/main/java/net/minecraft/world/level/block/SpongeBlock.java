// Stand-in for Minecraft's net.minecraft.world.level.block.SpongeBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A dry sponge: soaks up the water around it. */
public class SpongeBlock extends Block {
    public SpongeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
