/*
 * Forwards block changes in the yard level to the vessel whose plot contains them, translating the
 * yard position into plot coordinates.
 */
package com.melnevex.tech.vessel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Bridges vanilla block changes in the yard to the vessels placed there. */
public final class VesselYard {
    private VesselYard() {}

    /** A block changed somewhere in the yard; route it to the vessel that owns that plot. */
    public static void changed(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // Changes in any other level are ignored.
        if (!Yard.isYard(level)) return;
        final int plot = Yard.plotOf(pos);
        // A negative plot means the position lies in no plot.
        if (plot < 0) return;
        // If no vessel is found for the plot, the change is dropped.
        final VesselEntity vessel = VesselEntity.byPlot(plot);
        if (vessel != null) {
            vessel.blockChanged(Yard.toLocal(plot, pos), state);
        }
    }
}
