/*
 * Derives every rating of a gas machine at a tier from base numbers and the count of tiers above
 * the machine's first. It also turns physical gas work into in-game energy through GasWork. make
 * runs once per tier through GasMachine.table, and of reads that cache. The cost methods combine
 * fixed reference amounts with this tier's efficiencies, so a higher tier pays less for the same
 * gas.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;

import java.util.List;

/**
 * What one gas machine is rated for at a tier: its power (watts), how much
 * of that work reaches the gas ({@link #efficiency}; the column and helium
 * stages of the separator have their own), how fast it moves gas
 * ({@link #flowLps}, surface litres a second) and the highest pressure it
 * fills to ({@link #outletAtm}). Each tier above the machine's first is
 * stronger, more efficient and faster.
 */
public record GasMachineTier(GasMachine machine, Tier tier, double watts, double efficiency, double flowLps,
                             double outletAtm, double columnEff, double heliumEff) implements TierSpec {

    /** Air's oxygen share, for the per-litre prices. */
    static final double AIR_OXYGEN = 0.2095;
    /** Helium's share of air. */
    static final double AIR_HELIUM = 5.24e-06;
    /** A dive tank: 12 L filled from empty to 200 atm at sea level. */
    static final double DIVE_TANK_L = 12.0, DIVE_TANK_ATM = 200.0;

    public static GasMachineTier of(GasMachine machine, Tier tier) {
        return machine.table().get(tier);
    }

    static GasMachineTier make(GasMachine machine, Tier tier) {
        // A tier below the machine's first counts as zero steps and gets the base ratings.
        int steps = Math.max(0, tier.number() - machine.first().number());
        // Power grows 1.6× per step, so a compressor two tiers up draws 1,500 × 2.56 = 3,840 W.
        double watts = switch (machine) {
            case COMPRESSOR -> 1_500;
            case AIR_SEPARATOR -> 3_000;
            case GAS_BLENDER -> 2_000;
        } * Math.pow(1.6, steps);
        // Efficiency gains 0.08 per step. Step 3 gives 0.79, and from step 4 the result stays at
        // the 0.85 cap.
        double efficiency = Math.min(0.85, 0.55 + 0.08 * steps);
        double flow = switch (machine) {
            case COMPRESSOR -> 60;
            case AIR_SEPARATOR -> 40;
            case GAS_BLENDER -> 50;
        } * Math.pow(1.5, steps);
        // Outlet pressure reaches its 300 atm cap at step 4. The column and helium efficiencies
        // reach their caps of 0.5 and 0.3 at step 5.
        double outlet = Math.min(300.0, 200.0 + 25.0 * steps);
        double column = Math.min(0.5, 0.25 + 0.05 * steps);
        double helium = Math.min(0.3, 0.1 + 0.04 * steps);
        return new GasMachineTier(machine, tier, watts, efficiency, flow, outlet, column, helium);
    }

    /** Work the machine may do in one tick, in joules. */
    public double joulesPerTick() {
        // The division by 20 reflects twenty ticks a second, so 1,500 W allows 75 J a tick.
        return watts / 20.0;
    }

    /** The power buffer: five seconds of full draw, in millijoules. */
    public long capacityMillijoules() {
        // For example, 1,500 W gives a buffer of 7,500,000 mJ.
        return Math.round(watts * 5.0 * 1000.0);
    }

    /** Joules to fill a 12 L dive tank from empty to 200 atm at sea level. */
    public double joulesPerDiveTank() {
        return GasWork.gameJ(GasWork.fillRealJ(DIVE_TANK_L, 0.0, DIVE_TANK_ATM, 1.0), efficiency);
    }

    /** Joules to separate one litre of oxygen out of air. */
    public double joulesPerOxygenLitre() {
        // Dividing by air's oxygen share scales the split cost by about 1 / 0.2095 ≈ 4.8, which is
        // the litres of air that hold one litre of oxygen.
        return GasWork.gameJ(GasWork.splitAirRealJPerL(AIR_OXYGEN) / AIR_OXYGEN, columnEff);
    }

    /** Joules to pull one litre of helium out of air. */
    public double joulesPerHeliumLitre() {
        return GasWork.gameJ(GasWork.extractRealJPerL(AIR_HELIUM), heliumEff);
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
                TierStat.less("power", watts, TierStat.Unit.WATTS),
                TierStat.more("flow", flowLps, TierStat.Unit.COUNT),
                TierStat.more("outlet", outletAtm, TierStat.Unit.COUNT),
                TierStat.more("efficiency", efficiency * 100.0, TierStat.Unit.COUNT));
    }
}
