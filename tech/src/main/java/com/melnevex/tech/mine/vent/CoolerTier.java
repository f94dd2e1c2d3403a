package com.melnevex.tech.mine.vent;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * What an <em>Air Cooler</em> does, per tier: a working power draw and the coefficient of
 * performance that turns that draw into cooling.
 *
 * @param milliwatts working draw, in milliwatts
 * @param cop        watts of heat extracted per watt of electricity
 */
public record CoolerTier(Tier tier, long milliwatts, double cop) implements TierSpec {

  /** The tier the stats are scaled from. */
  public static final Tier FIRST = Tier.T3;

  /** Working draw at {@link #FIRST}. */
  static final double WATTS_AT_FIRST = 20.0;

  /**
   * CoP climbs 0.5 per tier from 2.5 at T3 and stops at 4.5, reached at T7.
   */
  static final double COP_AT_FIRST = 2.5;
  static final double COP_STEP = 0.5;
  static final double MAX_COP = 4.5;

  public static final int WATER_CAPACITY = 1000;

  public static final TierTable<CoolerTier> TABLE = TierTable.of(CoolerTier::compute);

  public static CoolerTier of(Tier tier) {
    return TABLE.get(tier);
  }

  private static CoolerTier compute(Tier tier) {
    // Negative below T3, so lower tiers get less draw and less CoP.
    int step = tier.number() - FIRST.number();
    // Draw grows 1.4x per tier; CoP grows linearly and is capped.
    double watts = WATTS_AT_FIRST * Math.pow(1.4, step);
    // The floor of 1.5 only comes into play two or more tiers below T3.
    double cop = Math.clamp(COP_AT_FIRST + COP_STEP * step, 1.5, MAX_COP);
    // Stored as whole milliwatts so later stats and buffer sizes use integer arithmetic.
    long milliwatts = Math.round(watts * 1000.0);
    return new CoolerTier(tier, milliwatts, cop);
  }

  public double watts() {
    return milliwatts / 1000.0;
  }

  /** Cooling at full draw. */
  public double coolingWatts() {
    // For example at T3: 20 W × 2.5 = 50 W of cooling.
    return watts() * cop;
  }

  /** Energy buffer: two seconds at rated draw. */
  public long capacityMillijoules() {
    // Milliwatts times two seconds gives millijoules: 20 000 mW gives a 40 000 mJ buffer.
    return milliwatts * 2L;
  }

  @Override
  public List<TierStat> stats() {
    return List.of(
        TierStat.more("cooling", coolingWatts(), TierStat.Unit.WATTS),
        TierStat.neutral("draw", watts(), TierStat.Unit.WATTS),
        TierStat.more("cop", cop, TierStat.Unit.COUNT));
  }
}
