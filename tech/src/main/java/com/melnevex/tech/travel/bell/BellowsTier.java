/*
 * Holds a bellows pump tier's figures and publishes them as tier stats. The table builds the same
 * stroke and pressure for every tier, straight from the BellAir constants.
 */
package com.melnevex.tech.travel.bell;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * What a bellows pump does: each stroke pushes {@link BellAir#PUMP_STROKE_L}
 * litres of surface air down the hose, against at most
 * {@link BellAir#PUMP_MAX_ATM} atmospheres at the bell. Pumps are made at T2.
 */
public record BellowsTier(Tier tier, double strokeL, double maxAtm) implements TierSpec {

    /**
     * The tier is passed through, but the stroke and pressure are constants, so every tier has
     * equal figures.
     */
    public static final TierTable<BellowsTier> TABLE = TierTable.of(
            t -> new BellowsTier(t, BellAir.PUMP_STROKE_L, BellAir.PUMP_MAX_ATM));

    @Override
    public List<TierStat> stats() {
        // Both figures are listed as "more" stats in COUNT units.
        return List.of(
                TierStat.more("stroke", strokeL, TierStat.Unit.COUNT),
                TierStat.more("max_pressure", maxAtm, TierStat.Unit.COUNT));
    }
}
