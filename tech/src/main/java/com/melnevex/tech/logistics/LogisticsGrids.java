/*
 * Holds three GridKind constants that gather blocks by class: item pipes of any kind, item tanks
 * and fluid tanks. Each joins with the ALWAYS rule.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.grid.GridKind;

/**
 * The grids logistics blocks form: item pipes, and the multiblock groups of
 * touching item tanks and fluid tanks.
 */
public final class LogisticsGrids {
    /** Item pipes of any tier join each other. */
    public static final GridKind ITEM_PIPES = new GridKind("item_pipes",
            s -> s.getBlock() instanceof ItemPipeBlock, GridKind.JoinRule.ALWAYS, 256);

    /** Touching item tanks pool into one store. */
    public static final GridKind ITEM_TANKS = new GridKind("item_tanks",
            s -> s.getBlock() instanceof ItemTankBlock, GridKind.JoinRule.ALWAYS, 64);

    /** Touching fluid tanks pool into one store. */
    public static final GridKind FLUID_TANKS = new GridKind("fluid_tanks",
            s -> s.getBlock() instanceof FluidTankBlock, GridKind.JoinRule.ALWAYS, 64);

    /**
     * Private, so the class only serves as a holder for the constants.
     */
    private LogisticsGrids() {
    }
}
