// Stand-in for Minecraft's net.minecraft.world.level.block.KelpBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The top of a kelp plant, growing upward under water. */
public class KelpBlock extends Block {
    public KelpBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
