/*
 * Derives each ore machine's per-tier figures once, at class load, and stores them in one table
 * per machine; of() is a lookup into that table. Only two numbers are kept, draw in milliwatts and
 * energy per item in millijoules, both as rounded longs. Pace, time per item, energy per tick and
 * buffer size are all worked out again from those two. stats() offers the figures for tier
 * comparison.
 */
package com.melnevex.tech.machine.ore;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One ore-line machine at one tier: its draw and the energy one input item
 * takes. The pace and draw climb from the machine's first-tier figures
 * ({@link OreMachine}) by a fixed factor per tier.
 */
public record OreMachineTier(OreMachine machine, Tier tier, long milliwatts, long millijoulesPerItem)
        implements TierSpec {

    /** Pace gained per tier above the machine's first. */
    private static final double PACE_GROWTH = 1.5;
    /** Draw gained per tier above the machine's first. */
    private static final double DRAW_GROWTH = 1.4;

    /**
     * Filled for every machine in the static block below, so table() never returns null for an
     * enum constant.
     */
    private static final Map<OreMachine, TierTable<OreMachineTier>> TABLES = new EnumMap<>(OreMachine.class);

    static {
        for (OreMachine machine : OreMachine.values()) {
            TABLES.put(machine, TierTable.of(tier -> compute(machine, tier)));
        }
    }

    /** The machine's table over every tier. */
    public static TierTable<OreMachineTier> table(OreMachine machine) {
        return TABLES.get(machine);
    }

    public static OreMachineTier of(OreMachine machine, Tier tier) {
        return table(machine).get(tier);
    }

    private static OreMachineTier compute(OreMachine machine, Tier tier) {
        // Tiers below the first give negative steps, so growth turns into shrinkage, not an error.
        int steps = tier.number() - machine.first().number();
        // Worked example: a machine at 20 items a minute and 10 W on its first tier, asked for two
        // tiers up, gets 20 × 1.5² = 45 items a minute and 10 × 1.4² = 19.6 W.
        double perMinute = machine.perMinuteAtFirst() * Math.pow(PACE_GROWTH, steps);
        double watts = machine.wattsAtFirst() * Math.pow(DRAW_GROWTH, steps);
        // The energy per item follows from the draw and the pace: W × 60 s / items per minute.
        double joulesPerItem = watts * 60 / perMinute;
        // Continuing the example: 19.6 × 60 / 45 ≈ 26.133 J, stored as 19600 mW and 26133 mJ.
        return new OreMachineTier(machine, tier, Math.round(watts * 1000), Math.round(joulesPerItem * 1000));
    }

    public double watts() {
        return milliwatts / 1000.0;
    }

    public double joulesPerItem() {
        return millijoulesPerItem / 1000.0;
    }

    public double itemsPerMinute() {
        // Pace is rebuilt from the rounded longs, 60 × 19600 / 26133 ≈ 45.0, so it can differ
        // slightly from the pace in compute.
        return 60 * milliwatts / (double) millijoulesPerItem;
    }

    public double secondsPerItem() {
        return millijoulesPerItem / (double) milliwatts;
    }

    /** Energy progress made per tick at full draw; at least one millijoule. */
    public long millijoulesPerTick() {
        // 20 ticks make a second, so 19600 mW gives 980 mJ a tick; integer division gives 0 below
        // 20 mW, and the max lifts that to 1.
        return Math.max(1, milliwatts / 20);
    }

    /** The buffer holds two seconds of draw. */
    public long capacityMillijoules() {
        // 19600 mW gives a 39200 mJ buffer.
        return milliwatts * 2;
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
                TierStat.more("pace", itemsPerMinute(), TierStat.Unit.ITEMS_PER_MINUTE),
                TierStat.less("energy_per_item", joulesPerItem(), TierStat.Unit.JOULES),
                TierStat.neutral("draw", watts(), TierStat.Unit.WATTS),
                TierStat.less("item_time", secondsPerItem(), TierStat.Unit.SECONDS),
                TierStat.more("yield", machine.yield(), TierStat.Unit.COUNT));
    }
}
