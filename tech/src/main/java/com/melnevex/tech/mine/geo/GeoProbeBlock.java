package com.melnevex.tech.mine.geo;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * One probe segment — a plain block with no behaviour of its own.
 */
public final class GeoProbeBlock extends Block {

    public GeoProbeBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
