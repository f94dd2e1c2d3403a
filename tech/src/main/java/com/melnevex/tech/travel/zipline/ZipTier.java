/*
 * Holds one tier's zip line figures in a TierTable that is built once and read through of(). The
 * gentlest grade a line rolls on is derived from friction. stats() lists span as better, top speed
 * as neutral and that grade as better when lower.
 */
package com.melnevex.tech.travel.zipline;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * What a zip line of one tier can do: how long a line its anchors hold
 * ({@link #span}, blocks), how much the trolley's pulley drags
 * ({@link #friction}, a rolling coefficient) and the speed its governor
 * holds the rider to ({@link #topSpeed}, m/s). T1 is a wooden anchor with a
 * plain pulley; each tier above holds a longer, faster, freer line.
 */
public record ZipTier(Tier tier, int span, double friction, double topSpeed) implements TierSpec {

    public static final TierTable<ZipTier> TABLE = TierTable.of(t -> switch (t.number()) {
        case 1 -> new ZipTier(t, 40, 0.05, 8.0);
        case 2 -> new ZipTier(t, 64, 0.035, 11.0);
        case 3 -> new ZipTier(t, 96, 0.025, 14.0);
        case 4 -> new ZipTier(t, 128, 0.02, 17.0);
        // Tier 5 and every number not listed above share the tier-5 figures: 160 blocks, 0.015
        // friction and 20 m/s.
        default -> new ZipTier(t, 160, 0.015, 20.0);
    });

    public static ZipTier of(Tier tier) {
        return TABLE.get(tier);
    }

    /** The gentlest grade a line of this tier rolls on, in percent. */
    public double minGradePercent() {
        // Scales the ZipPhysics.minGrade result by 100 to give a percent.
        return ZipPhysics.minGrade(friction) * 100.0;
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
                TierStat.more("span", span, TierStat.Unit.COUNT),
                TierStat.neutral("top_speed", topSpeed, TierStat.Unit.COUNT),
                TierStat.less("min_grade", minGradePercent(), TierStat.Unit.COUNT));
    }
}
