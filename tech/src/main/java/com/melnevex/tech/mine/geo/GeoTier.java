package com.melnevex.tech.mine.geo;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * What one Geothermal Exchanger is rated for at a tier: its probe count.
 */
public record GeoTier(Tier tier, int probes) implements TierSpec {

    /** The lowest tier; probe counts grow from it. */
    public static final Tier FIRST = Tier.T2;
    /** Probes at {@link #FIRST}; each tier above multiplies by 1.5. */
    static final int PROBES_AT_FIRST = 16;

    /** Tank sizes, in mB. */
    public static final int WATER_CAPACITY = 1000;
    public static final int STEAM_CAPACITY = 8000;
    /** The spec for every tier. */
    public static final TierTable<GeoTier> TABLE = TierTable.of(t -> {
        int steps = Math.max(0, t.number() - FIRST.number());
        // Probe counts per tier, rounded: 16 at the first tier, then 24, 36 and 54. Tiers below
        // the first take the first tier's count.
        return new GeoTier(t, (int) Math.round(PROBES_AT_FIRST * Math.pow(1.5, steps)));
    });

    public static GeoTier of(Tier tier) {
        return TABLE.get(tier);
    }

    /** Rock and sink temperatures the example figures assume. */
    public static final double EXAMPLE_ROCK_C = 150.0, EXAMPLE_SINK_C = 15.0;

    /** Heat the full field draws at these temperatures, in watts. */
    public double heatW(double rockC, double sinkC) {
        // This assumes full contact and no drawdown, so it is the rated ceiling rather than a live
        // reading.
        return probes * GeoPhysics.probeHeatW(rockC, sinkC, 1.0);
    }

    /** Steam the full field makes at these temperatures, in mB/s. */
    public double steamMbPerS(double rockC, double sinkC) {
        return GeoPhysics.steamMbPerS(heatW(rockC, sinkC), rockC, sinkC);
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
            TierStat.more("probes", probes, TierStat.Unit.COUNT),
            TierStat.more("rock_heat", heatW(EXAMPLE_ROCK_C, EXAMPLE_SINK_C), TierStat.Unit.WATTS),
            TierStat.more("steam", steamMbPerS(EXAMPLE_ROCK_C, EXAMPLE_SINK_C),
                TierStat.Unit.MILLIBUCKETS_PER_SECOND)
        );
    }
}
