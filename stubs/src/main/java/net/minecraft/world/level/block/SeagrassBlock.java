// Stand-in for Minecraft's net.minecraft.world.level.block.SeagrassBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Short seagrass, growing under water. */
public class SeagrassBlock extends Block {
    public SeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
