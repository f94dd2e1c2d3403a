/*
 * Defines hull plates with a fixed pressure rating that report every placement and removal to
 * Hulls.changed, so the rooms around them are updated. It also defines a glass variant that hides
 * the faces between identical panes.
 */
package com.melnevex.tech.pressure;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A pressure hull plate: part of a sealed room's walls (it is in the
 * pressure_hull tag), holding up to its rated pressure difference.
 */
public class HullBlock extends Block implements Hulls.PressureRated {
    private final double ratedAtm;

    public HullBlock(double ratedAtm, BlockBehaviour.Properties properties) {
        super(properties);
        this.ratedAtm = ratedAtm;
    }

    @Override
    public double ratedAtm(BlockState state) {
        return ratedAtm;
    }

    /** A plate set in or taken out changes the rooms around it. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
        // Placement and removal go through the same call, so Hulls.changed must handle a plate
        // both appearing and vanishing at pos.
        Hulls.changed(level, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        Hulls.changed(level, pos);
    }

    /** A see-through hull pane: the same rating, and faces between panes are not drawn. */
    public static class Glass extends HullBlock {
        public Glass(double ratedAtm, BlockBehaviour.Properties properties) {
            super(ratedAtm, properties);
        }

        @Override
        protected boolean skipRendering(BlockState state, BlockState neighbor, net.minecraft.core.Direction face) {
            // neighbor.is(this) matches only this exact block instance, so panes registered with a
            // different rating still draw the faces they share.
            return neighbor.is(this) || super.skipRendering(state, neighbor, face);
        }
    }
}
