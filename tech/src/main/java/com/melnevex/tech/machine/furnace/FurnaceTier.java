package com.melnevex.tech.machine.furnace;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * One furnace tier's numbers.
 *
 * <b>Lanes:</b> equal to the tier number, 1 at tier 1 up to 10 at tier 10.
 *
 * <b>Speed:</b> item time starts at 160 ticks and shrinks by {@link #SPEED_STEP} per tier, never
 * below 20 ticks.
 *
 * <b>Power:</b> milliwatts <i>per lane</i>, starting at 40 W and growing by {@link #POWER_STEP}
 * per tier.
 */
public record FurnaceTier(Tier tier, int lanes, int ticksPerItem, long milliwattsPerLane) implements TierSpec {

    public static final int MAX_TIER = 10;

    public static final double SPEED_STEP = 0.88;

    public static final double POWER_STEP = 1.08;

    /** From this tier up, each lane's own timer is reported. */
    public static final Tier LANE_TIMES_FROM = Tier.T5;

    public static final TierTable<FurnaceTier> TABLE = TierTable.of(FurnaceTier::compute);

    private static FurnaceTier compute(Tier tier) {
        int n = tier.number() - 1;
        // Tier 1 gives 160 ticks. Tier 10 gives 160 × 0.88^9 ≈ 50.6, which rounds to 51.
        int ticks = (int) Math.round(160 * Math.pow(SPEED_STEP, n));
        // Tier 1 draws 40,000 mW per lane. Tier 10 draws 40,000 × 1.08^9 ≈ 79,960 mW.
        long mw = Math.round(40_000 * Math.pow(POWER_STEP, n));
        return new FurnaceTier(tier, tier.number(),
            Math.max(20, ticks), // 1 s floor
            mw);
    }

    /** The tier with the given number. */
    public static FurnaceTier of(int number) {
        return TABLE.get(number);
    }

    public static FurnaceTier of(Tier tier) {
        return TABLE.get(tier);
    }

    // ---- derived figures ---------------------------------------------------------------------

    /** Energy one lane uses to finish one item. */
    public double joulesPerItem() {
        // The result is watts times seconds, with 20 ticks to a second. Tier 1: 40 W × 8 s = 320
        // J.
        return milliwattsPerLane / 1000.0 * ticksPerItem / 20.0;
    }

    /** Items per minute with every lane loaded. */
    public double itemsPerMinute() {
        // 1200 is the number of ticks in a minute.
        return lanes * 1200.0 / ticksPerItem;
    }

    public double fullWatts() {
        return milliwattsPerLane * lanes / 1000.0;
    }

    /** Buffer size: two seconds of draw with every lane running. */
    public long capacityMillijoules() {
        // Milliwatts times 2 s gives millijoules. Tier 1: 40,000 × 1 × 2 = 80,000 mJ.
        return milliwattsPerLane * lanes * 2L;
    }

    /** Whether this tier reports per-lane timers. */
    public boolean reportsLaneTimes() {
        return !LANE_TIMES_FROM.isAbove(tier);
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
            TierStat.more("lanes", lanes, TierStat.Unit.COUNT),
            TierStat.more("pace", itemsPerMinute(), TierStat.Unit.ITEMS_PER_MINUTE),
            TierStat.less("energy_per_item", joulesPerItem(), TierStat.Unit.JOULES),
            TierStat.neutral("power", fullWatts(), TierStat.Unit.WATTS),
            TierStat.less("item_time", ticksPerItem / 20.0, TierStat.Unit.SECONDS));
    }
}
