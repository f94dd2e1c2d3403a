/*
 * A plain bogie block that counts as a vessel part, with a fixed shape and a fixed mass and no
 * block entity or state of its own.
 */
package com.melnevex.tech.vessel.train;

import com.melnevex.tech.vessel.VesselPart;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A bogie: the wheel set a train car runs on. A vessel with two or more
 * bogies on track assembles as a train (see the vessel assembler); the
 * frontmost and rearmost bogies carry it along the rails.
 */
public final class BogieBlock extends Block implements VesselPart {
    /**
     * Covers the full block footprint and rises ten of sixteen pixels.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 10, 16);

    public BogieBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public double massKg(BlockState state) {
        // Every bogie weighs 900 kg whatever its state, fifteen times a helm.
        return 900.0;
    }
}
