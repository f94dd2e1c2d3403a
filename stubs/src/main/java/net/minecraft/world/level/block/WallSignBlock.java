// Stand-in for Minecraft's net.minecraft.world.level.block.WallSignBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.WoodType;

/** A sign on a wall. */
public class WallSignBlock extends SignBlock {
    public WallSignBlock(WoodType type, BlockBehaviour.Properties properties) {
        super(type, properties);
    }
}
