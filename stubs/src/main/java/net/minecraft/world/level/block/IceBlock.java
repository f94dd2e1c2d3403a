// Stand-in for Minecraft's net.minecraft.world.level.block.IceBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class IceBlock extends Block {
    public IceBlock(Properties properties) {
        super(properties);
    }

    /** What ice melts into: water. */
    public static BlockState meltsInto() {
        return Blocks.WATER.defaultBlockState();
    }
}
