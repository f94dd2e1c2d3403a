// Stand-in for Minecraft's net.minecraft.world.level.block.SignBlock
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.WoodType;

/** A sign of one wood type, in any of its forms. */
public abstract class SignBlock extends Block {
    /**
     * The wood type is ignored here; Minecraft keeps it.
     */
    protected SignBlock(WoodType type, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
