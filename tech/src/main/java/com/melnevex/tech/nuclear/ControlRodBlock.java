package com.melnevex.tech.nuclear;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A control rod block; it has no behaviour of its own. */
public class ControlRodBlock extends Block {
    /**
     * Only the given properties apply.
     */
    public ControlRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
