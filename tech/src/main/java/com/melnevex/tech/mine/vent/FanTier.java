package com.melnevex.tech.mine.vent;

import com.melnevex.core.energy.EnergyScale;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * What a <em>Mine Fan</em> moves and what it costs to move it, per tier, derived rather than
 * listed. Each tier moves more air, reaches further and draws more power.
 *
 * @param flowM3s    rated airflow, in cubic metres per second
 * @param ratedDuct  duct blocks the rated airflow is given for
 * @param efficiency fan efficiency used to derive the draw
 * @param pressurePa fan pressure, derived from the rated airflow and duct length
 * @param milliwatts working draw, in milliwatts
 */
public record FanTier(
    Tier tier,
    double flowM3s,
    int ratedDuct,
    double efficiency,
    double pressurePa,
    long milliwatts)
    implements TierSpec {

  /** The tier the stats are scaled from. */
  public static final Tier FIRST = Tier.T2;

  // Flow and duct reach grow 1.5x per tier, efficiency grows linearly up to a cap. Pressure is
  // derived from them.
  static final double FLOW_AT_FIRST = 2.0; // m³/s at T2
  static final double DUCT_AT_FIRST = 32.0;
  static final double EFFICIENCY_AT_FIRST = 0.40;
  static final double EFFICIENCY_STEP = 0.10;
  static final double MAX_EFFICIENCY = 0.85;

  public static final TierTable<FanTier> TABLE = TierTable.of(FanTier::compute);

  public static FanTier of(Tier tier) {
    return TABLE.get(tier);
  }

  private static FanTier compute(Tier tier) {
    // Negative below T2, so lower tiers scale down.
    int step = tier.number() - FIRST.number();
    // For example at T4, step 2: flow 2.0 × 2.25 = 4.5 m³/s and duct reach 32 × 2.25 = 72 blocks.
    double flow = FLOW_AT_FIRST * Math.pow(1.5, step);
    int duct = (int) Math.round(DUCT_AT_FIRST * Math.pow(1.5, step));
    // Efficiency rises 0.10 per tier from 0.40 and stops at 0.85 from T7 on; the floor of 0.20
    // applies only two or more tiers below T2.
    double efficiency = Math.clamp(EFFICIENCY_AT_FIRST + EFFICIENCY_STEP * step, 0.20, 0.85);
    double pa = VentPhysics.ratedPressurePa(flow, duct);
    // Real fan power, scaled to game watts by EnergyScale.
    double realWatts = VentPhysics.fanRealW(pa, flow, efficiency);
    double gameWatts = EnergyScale.game(realWatts);
    // At least 1 mW, so even a tiny derived draw never rounds to zero and the buffer is never
    // empty.
    return new FanTier(tier, flow, duct, efficiency, pa, Math.max(1L, Math.round(gameWatts * 1000)));
  }

  public double watts() {
    return milliwatts / 1000.0;
  }

  /**
   * Flow through {@code ductBlocks} duct blocks with {@code outlets} outlets (see
   * {@link VentPhysics#flow}).
   */
  public double flowThrough(int ductBlocks, int outlets) {
    return VentPhysics.flow(flowM3s, pressurePa, ductBlocks, outlets);
  }

  /** Energy buffer: two seconds at rated draw. */
  public long capacityMillijoules() {
    // Milliwatts times two seconds gives millijoules.
    return milliwatts * 2L;
  }

  @Override
  public List<TierStat> stats() {
    return List.of(
        TierStat.more("airflow", flowM3s, TierStat.Unit.COUNT),
        TierStat.more("duct_reach", ratedDuct, TierStat.Unit.COUNT),
        TierStat.neutral("draw", watts(), TierStat.Unit.WATTS),
        TierStat.more("fan_pressure", Math.round(pressurePa), TierStat.Unit.COUNT),
        TierStat.more("gas_efficiency", Math.round(efficiency * 100), TierStat.Unit.COUNT));
  }
}
