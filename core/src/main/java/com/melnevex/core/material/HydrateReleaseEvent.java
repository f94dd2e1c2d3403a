package com.melnevex.core.material;

import com.melnevex.core.environment.GasMix;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

/** Posted when a methane hydrate block decomposes and its gas is released, whether it was
 *  mined or broke down on its own; {@link #mined()} tells the two apart. */
public final class HydrateReleaseEvent extends Event {
    private final ServerLevel level;
    private final BlockPos pos;
    private final double standardCubicMetres;
    private final double pressureAtm;
    private final boolean mined;

    public HydrateReleaseEvent(ServerLevel level, BlockPos pos, double standardCubicMetres, double pressureAtm,
                               boolean mined) {
        this.level = level;
        // The position is stored immutable so a mutable position passed in and changed later
        // cannot change the event.
        this.pos = pos.immutable();
        this.standardCubicMetres = standardCubicMetres;
        this.pressureAtm = pressureAtm;
        this.mined = mined;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos pos() {
        return pos;
    }

    /** Released gas volume at standard conditions. */
    public double standardCubicMetres() {
        return standardCubicMetres;
    }

    /** Pressure at the release position. */
    public double pressureAtm() {
        return pressureAtm;
    }

    /**
     * The released gas is always pure methane, whatever the source of the release.
     */
    public GasMix gas() {
        return MethaneHydrate.GAS;
    }

    /** True when a player broke the block; false when it decomposed on its own. */
    public boolean mined() {
        return mined;
    }
}
