// Stand-in for Minecraft's net.minecraft.world.level.block.SaplingBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A sapling, growing into what its tree grower picks. */
public class SaplingBlock extends Block {
    /**
     * The tree grower is ignored here, unlike in Minecraft.
     */
    public SaplingBlock(TreeGrower treeGrower, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
