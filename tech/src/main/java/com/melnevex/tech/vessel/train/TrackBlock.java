package com.melnevex.tech.vessel.train;

import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A plain vanilla-style rail used as track. */
public class TrackBlock extends RailBlock {
    /**
     * Adds no behaviour beyond the rail it extends.
     */
    public TrackBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
