// Stand-in for Minecraft's net.minecraft.world.level.block.StandingSignBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.WoodType;

/** A sign standing on the floor. */
public class StandingSignBlock extends SignBlock {
    public StandingSignBlock(WoodType type, BlockBehaviour.Properties properties) {
        super(type, properties);
    }
}
