// Stand-in for Minecraft's net.minecraft.world.level.block.ShulkerBoxBlock
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A shulker box block. */
public abstract class ShulkerBoxBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    /**
     * Unlike Minecraft's, this stub adds no facing to the block state.
     */
    protected ShulkerBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
