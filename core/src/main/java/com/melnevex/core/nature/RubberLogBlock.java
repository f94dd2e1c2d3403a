/*
 * A log block that behaves as a RotatedPillarBlock, with no behaviour of its own.
 */
package com.melnevex.core.nature;

import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The rubber tree's log: a pillar set along the axis it was placed on, stripped by an axe like any log. */
public class RubberLogBlock extends RotatedPillarBlock {
    public RubberLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
