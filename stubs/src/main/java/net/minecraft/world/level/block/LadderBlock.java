// Stand-in for Minecraft's net.minecraft.world.level.block.LadderBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A ladder block. */
public class LadderBlock extends Block {
    /** The ladder's thin slab against the wall behind it, by the way it faces. */
    public static final java.util.Map<net.minecraft.core.Direction, net.minecraft.world.phys.shapes.VoxelShape> SHAPES =
            net.minecraft.world.phys.shapes.Shapes.rotateHorizontal(Block.box(0.0, 0.0, 13.0, 16.0, 16.0, 16.0));

    public LadderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
