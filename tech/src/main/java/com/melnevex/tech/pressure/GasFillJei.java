package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;

import java.util.function.DoubleUnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Works out the gas machines' fills tick by tick for the JEI recipes: the energy drawn, the ticks
 * taken and the gas in the vessel at the end.
 */
public final class GasFillJei {

    /** The pressure of the air at the intake. */
    public static final double INTAKE_ATM = 1.0;
    private static final GasMix.Gas AIR = GasMix.Gas.AIR;
    /** A fill that takes longer than this is given up. */
    private static final int MAX_TICKS = 960000;

    private GasFillJei() {}

    public enum Outlet { OXYGEN, NITROGEN, HELIUM }

    public record Fill(double joules, int ticks, BreathingGas vessel, double oxygenUsedL, double heliumUsedL) {
        public double seconds() { return ticks / 20.0; }
    }

    /** The pressure a fill stops at: the lower of the vessel's and the machine's limits. */
    static double rated(GasMachineTier tier, BreathingGas vessel) {
        return Math.min(vessel.maxFillAtm(), tier.outletAtm());
    }

    /** Rounds a cost up to whole 1/20000ths. */
    private static long drawn(double cost) {
        // Each tick's cost is rounded up to whole units and summed as a long, so rounding never
        // undercharges and sums don't drift.
        return (long) Math.ceil(cost * 20000.0);
    }

    /** Compresses air from the intake into the vessel; null when it would not finish. */
    public static @Nullable Fill compress(GasMachineTier tier, BreathingGas start) {
        BreathingGas gas = start;
        double rated = rated(tier, gas);
        double p0 = INTAKE_ATM;
        long mwt = 0L;
        int ticks = 0;
        // The 1e-6 slack stops float rounding from leaving a fill one tick short of the limit
        // forever.
        while (gas.pressureAtm() < rated - 1e-6) {
            if (ticks >= MAX_TICKS) return null;
            double volume = gas.volumeL();
            double p = gas.pressureAtm();
            // Each tick is capped by the machine's flow, converted to a pressure step over the
            // vessel's volume.
            double cap = Math.min(rated, p + tier.flowLps() / 20.0 / volume);
            double reach = GasWork.fillReach(volume, p, cap, p0, tier.joulesPerTick(), tier.efficiency());
            mwt += drawn(GasWork.gameJ(GasWork.fillRealJ(volume, p, reach, p0), tier.efficiency()));
            BreathingGas next = gas.fill((reach - p) * volume, AIR.oxygen(), AIR.helium(), tier.outletAtm());
            // Snaps a fill that has arrived onto exactly the rated pressure.
            if (reach >= rated - 1e-6) next = next.withPressure(rated);
            gas = next;
            ticks++;
        }
        return new Fill(mwt / 20000.0, ticks, gas, 0.0, 0.0);
    }

    /** Separates one gas out of the air into the vessel; null when it would not finish. */
    public static @Nullable Fill separate(GasMachineTier tier, Outlet outlet, BreathingGas start) {
        BreathingGas gas = start;
        double rated = rated(tier, gas);
        double p0 = INTAKE_ATM;
        double x = AIR.oxygen();
        GasMix.Gas made = switch (outlet) {
            case OXYGEN -> GasMix.Gas.OXYGEN;
            case NITROGEN -> GasMix.Gas.NITROGEN;
            case HELIUM -> GasMix.Gas.HELIUM;
        };
        long mwt = 0L;
        int ticks = 0;
        while (gas.pressureAtm() < rated - 1e-6) {
            if (ticks >= MAX_TICKS) return null;
            double v = gas.volumeL();
            double p = gas.pressureAtm();
            double budget = tier.joulesPerTick();
            // Room is the litres at 1 atm still needed to reach the rated pressure.
            double room = Math.max(0.0, rated - p) * v;
            double litres;
            double cost;
            if (outlet == Outlet.HELIUM) {
                // Helium is extracted, then pumped into the vessel.
                DoubleUnaryOperator price = l -> GasWork.gameJ(GasWork.extractRealJPerL(5.24e-6) * l, tier.heliumEff())
                        + GasWork.gameJ(GasWork.fillRealJ(v, p, p + l / v, p0), tier.efficiency());
                litres = GasMachineBlockEntity.spend(price, Math.min(tier.flowLps() / 20.0, room), budget);
                cost = price.applyAsDouble(litres);
            } else {
                // Air is split in the column; only the wanted share is pumped into the vessel.
                double share = outlet == Outlet.OXYGEN ? x : 1.0 - x;
                DoubleUnaryOperator price = airL -> GasWork.gameJ(GasWork.splitAirRealJPerL(x) * airL, tier.columnEff())
                        + (airL * share <= 0.0 ? 0.0
                        : GasWork.gameJ(GasWork.fillRealJ(v, p, p + airL * share / v, p0), tier.efficiency()));
                // Air is measured before separation, so the room is divided by the share; the
                // column must split more air than reaches the vessel.
                double air = GasMachineBlockEntity.spend(price, Math.min(tier.flowLps() / 20.0, room / share), budget);
                cost = price.applyAsDouble(air);
                litres = air * share;
            }
            mwt += drawn(cost);
            BreathingGas next = gas.fill(litres, made.oxygen(), made.helium(), tier.outletAtm());
            if (next.pressureAtm() >= rated - 1e-6) next = next.withPressure(rated);
            gas = next;
            ticks++;
        }
        return new Fill(mwt / 20000.0, ticks, gas, 0.0, 0.0);
    }

    /**
     * Blends a mix into the vessel from the helium and oxygen supplies and the air; null when the mix
     * can't be reached or would not finish.
     */
    public static @Nullable Fill blend(GasMachineTier tier, GasMix.Gas mix, BreathingGas start,
            @Nullable BreathingGas oxygen, @Nullable BreathingGas helium) {
        BreathingGas vessel = start;
        BreathingGas o2 = oxygen;
        BreathingGas he = helium;
        double target = rated(tier, start);
        double p0 = INTAKE_ATM;
        double o2Used = 0.0;
        double heUsed = 0.0;
        long mwt = 0L;
        for (int ticks = 0; ticks < MAX_TICKS; ticks++) {
            BreathingGas o2Gas = supply(o2);
            BreathingGas heGas = supply(he);
            GasMix.Gas o2Mix = o2Gas == null ? null : GasMix.Gas.of(o2Gas);
            GasMix.Gas heMix = heGas == null ? null : GasMix.Gas.of(heGas);
            GasMix.Plan plan = GasMix.plan(vessel, mix, target, heMix, o2Mix, AIR);
            // Only a vessel of plain air may be vented; any other mix is kept as it is.
            if (!plan.reachable() && GasMix.Gas.of(vessel).isAir()) {
                // Air in the vessel may be let out down to what the mix can still be built on.
                double keep = GasMix.keepForMix(vessel, mix, target, heMix, o2Mix, AIR);
                if (keep >= 0.0 && keep < vessel.pressureAtm()) {
                    vessel = vessel.withPressure(keep);
                    plan = GasMix.plan(vessel, mix, target, heMix, o2Mix, AIR);
                }
            }
            if (!plan.reachable()) return null;
            if (plan.done()) return new Fill(mwt / 20000.0, ticks, vessel, o2Used, heUsed);
            double flow = tier.flowLps() / 20.0;
            double budget = tier.joulesPerTick();
            double cost;
            // Helium is added before oxygen, and air only once neither supply is needed or left; a
            // need under half a litre is ignored.
            if (plan.helium() >= 0.5 && heGas != null) {
                Moved m = fromSupply(tier, heGas, heMix, plan.helium(), vessel, flow, budget);
                vessel = m.vessel();
                he = m.source();
                heUsed += m.litres();
                cost = m.cost();
            } else if (plan.oxygen() >= 0.5 && o2Gas != null) {
                Moved m = fromSupply(tier, o2Gas, o2Mix, plan.oxygen(), vessel, flow, budget);
                vessel = m.vessel();
                o2 = m.source();
                o2Used += m.litres();
                cost = m.cost();
            } else {
                double v = vessel.volumeL();
                double p = vessel.pressureAtm();
                DoubleUnaryOperator price = l -> GasWork.gameJ(GasWork.fillRealJ(v, p, p + l / v, p0),
                        tier.efficiency());
                double litres = GasMachineBlockEntity.spend(price, Math.min(flow, plan.air()), budget);
                vessel = vessel.fill(litres, AIR.oxygen(), AIR.helium(), tier.outletAtm());
                cost = price.applyAsDouble(litres);
            }
            mwt += drawn(cost);
        }
        // A blend that never finishes within MAX_TICKS gives null.
        return null;
    }

    private record Moved(BreathingGas vessel, BreathingGas source, double litres, double cost) {}

    /** A supply only counts while it is above the air's pressure. */
    private static @Nullable BreathingGas supply(@Nullable BreathingGas g) {
        // At 1 atm or below, a supply cannot push gas into the vessel, so it counts as empty.
        return g != null && g.pressureAtm() > 1.0 ? g : null;
    }

    /** Moves one tick's worth of gas from a supply into the vessel. */
    private static Moved fromSupply(GasMachineTier tier, BreathingGas source, GasMix.Gas gas, double wanted,
            BreathingGas vessel, double flow, double budget) {
        double sv = source.volumeL();
        double sp = source.pressureAtm();
        double v = vessel.volumeL();
        double vp = vessel.pressureAtm();
        // Only the gas above 1 atm can be drawn; e.g. a 10 L supply at 3 atm gives 20 L.
        double available = Math.max(0.0, (sp - 1.0) * sv);
        DoubleUnaryOperator price = l -> GasWork.gameJ(GasWork.transferRealJ(l, sv, sp, v, vp), tier.efficiency());
        double litres = GasMachineBlockEntity.spend(price, Math.min(Math.min(flow, wanted), available), budget);
        return new Moved(vessel.fill(litres, gas.oxygen(), gas.helium(), tier.outletAtm()), GasMix.take(source, litres),
                litres, price.applyAsDouble(litres));
    }
}
