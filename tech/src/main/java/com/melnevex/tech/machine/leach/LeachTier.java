package com.melnevex.tech.machine.leach;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * The leach's figures at each tier: its power draw and the energy one unit of
 * work costs.
 *
 * <p>Starting at {@link #FIRST}, the pace grows by {@value #WORK_GROWTH} per
 * tier and the draw by {@value #DRAW_GROWTH}; the energy per unit follows from
 * the two. The yield is the same at every tier.
 */
public record LeachTier(Tier tier, long milliwatts, long millijoulesPerUnit) implements TierSpec {
    public static final Tier FIRST = Tier.T5;

    /** The draw and the pace at the first tier. */
    static final double WATTS_AT_FIRST = 400;
    static final double UNITS_PER_MINUTE_AT_FIRST = 0.5;
    private static final double WORK_GROWTH = 1.5;
    private static final double DRAW_GROWTH = 1.4;

    /** A pass's yield, the same at every tier. */
    public static final double YIELD = 3;

    public static final TierTable<LeachTier> TABLE = TierTable.of(LeachTier::compute);

    public static LeachTier of(Tier tier) {
        return TABLE.get(tier);
    }

    private static LeachTier compute(Tier tier) {
        // Tiers below FIRST give negative steps, so growth turns into shrinkage, not an error.
        int steps = tier.number() - FIRST.number();
        // The per-unit cost follows from the pace and the draw.
        double workPerMinute = UNITS_PER_MINUTE_AT_FIRST * Math.pow(WORK_GROWTH, steps);
        double watts = WATTS_AT_FIRST * Math.pow(DRAW_GROWTH, steps);
        // At FIRST: 400 W × 60 / 0.5 units per minute = 48000 J per unit, stored as 48000000 mJ.
        double jouleCost = watts * 60 / workPerMinute;
        return new LeachTier(tier, Math.round(watts * 1000), Math.round(jouleCost * 1000));
    }

    public double watts() {
        return milliwatts / 1000.0;
    }

    public double joulesPerUnit() {
        return millijoulesPerUnit / 1000.0;
    }

    /**
     * The tier's stats; the pace is 60·p/c items per minute.
     */
    @Override
    public List<TierStat> stats() {
        return List.of(
                TierStat.more("pace", unitsPerMinute(), TierStat.Unit.ITEMS_PER_MINUTE),
                TierStat.less("energy_per_item", joulesPerUnit(), TierStat.Unit.JOULES),
                TierStat.neutral("draw", watts(), TierStat.Unit.WATTS),
                TierStat.less("item_time", secondsPerUnit(), TierStat.Unit.SECONDS),
                TierStat.more("yield", YIELD, TierStat.Unit.COUNT));
    }

    /** Units of work per minute at full draw. */
    public double unitsPerMinute() {
        // At FIRST: 60 × 400000 / 48000000 = 0.5 units per minute, matching the constant despite
        // the rounding to millijoules.
        return 60 * milliwatts / (double) millijoulesPerUnit;
    }

    /** Seconds of full draw for one unit of work. */
    public double secondsPerUnit() {
        // At FIRST: 48000000 / 400000 = 120 seconds per unit.
        return millijoulesPerUnit / (double) milliwatts;
    }

    /** What one pass of the given work costs on this tier. */
    public long millijoulesFor(double work) {
        // At least one millijoule.
        return Math.max(1, Math.round(millijoulesPerUnit * work));
    }

    /** One pass of the given work, in seconds of full draw. */
    public double secondsFor(double work) {
        return millijoulesFor(work) / (double) milliwatts;
    }

    public long millijoulesPerTick() {
        // Integer-division floor, kept at one or more so progress always advances.
        return Math.max(1, milliwatts / 20);
    }

    public long capacityMillijoules() {
        // At FIRST that is 800000 mJ, shown as 800 J.
        return milliwatts * 2; // two seconds of draw
    }
}
