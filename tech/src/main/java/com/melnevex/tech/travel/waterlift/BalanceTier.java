/*
 * Defines the per-tier figures of a water-balance head and builds them once into a TierTable,
 * which of() looks up. stats() turns the four figures into TierStat rows, where a larger tank,
 * fill or rope reads as better and speed as neutral.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * What a water-balance head of one tier can do: how much water each car's
 * ballast tank holds ({@link #tankL}, litres = mB), how fast the head fills a
 * car ({@link #fillMbps}, mB per second), how deep its rope lets a car hang
 * ({@link #rope}, blocks) and the speed its brake holds the cars to
 * ({@link #speed}, m/s). Heads are made at T2 and T3.
 */
public record BalanceTier(Tier tier, int tankL, int fillMbps, int rope, double speed) implements TierSpec {

    /**
     * Tiers 1 and 2 share the base figures, and tiers past 3 scale from them by number minus one,
     * so tier 4 gets a 600 mB tank, 1200 mB/s fill, a 96-block rope and 3.0 m/s.
     */
    public static final TierTable<BalanceTier> TABLE = TierTable.of(t -> switch (t.number()) {
        case 1, 2 -> new BalanceTier(t, 200, 400, 32, 2.0);
        case 3 -> new BalanceTier(t, 400, 800, 64, 3.0);
        default -> new BalanceTier(t, 200 * (t.number() - 1), 400 * (t.number() - 1), 32 * (t.number() - 1),
                1.0 + t.number() * 0.5);
    });

    public static BalanceTier of(Tier tier) {
        return TABLE.get(tier);
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
                TierStat.more("tank", tankL, TierStat.Unit.COUNT),
                TierStat.more("fill", fillMbps, TierStat.Unit.MILLIBUCKETS_PER_SECOND),
                TierStat.more("rope", rope, TierStat.Unit.COUNT),
                TierStat.neutral("top_speed", speed, TierStat.Unit.COUNT));
    }
}
