// Stand-in for Minecraft's net.minecraft.world.level.block.BaseRailBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A base rail block. */
public abstract class BaseRailBlock extends Block {
    protected BaseRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The property holding which way the rail runs. */
    public abstract net.minecraft.world.level.block.state.properties.Property<net.minecraft.world.level.block.state.properties.RailShape> getShapeProperty();
}
