package com.melnevex.tech.electricity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits the current of one source over a set of demands, in integers and in
 * stableKey order, so the same inputs always give the same answer.
 *
 * Base current is served first; whatever is left is shared in proportion to
 * what each demand still wants. The cable loss lowers the delivered voltage,
 * but never below {@link #VOLTAGE_KEEP_PERCENT} of the source voltage.
 */
public final class CircuitSolver {
    public static final int VOLTAGE_KEEP_PERCENT = 85;

    public record Demand(long stableKey, int resistanceMilliohms, int requestedMilliamps, int baseMilliamps) {
        /** Clamps the base current into {@code 0..requestedMilliamps}. */
        public Demand {
            if (baseMilliamps < 0) {
                baseMilliamps = 0;
            }
            if (baseMilliamps > requestedMilliamps) {
                baseMilliamps = Math.max(0, requestedMilliamps);
            }
        }

        /** A demand with no base component. */
        public Demand(long stableKey, int resistanceMilliohms, int requestedMilliamps) {
            this(stableKey, resistanceMilliohms, requestedMilliamps, 0);
        }
    }
    public record Delivery(long stableKey, ElectricSupply supply) {}

    private static final Comparator<Demand> BY_KEY = Comparator.comparingLong(Demand::stableKey);
    private static final Comparator<Bank> BANKS_BY_KEY = Comparator.comparingLong(Bank::stableKey);

    /** Current needed to carry {@code milliwatts} at the lowest kept voltage, rounded up. */
    public static int baseMilliamps(long milliwatts, int sourceMillivolts) {
        if (milliwatts <= 0 || sourceMillivolts <= 0) return 0;
        // 85 here is VOLTAGE_KEEP_PERCENT. Sizing against the lowest kept voltage means the base
        // still carries the power after the worst cable drop. For example, 12000 mW at 12000 mV
        // gives live 10200 and ceil(12000000 / 10200) = 1177 mA.
        int live = Math.max(1, sourceMillivolts * 85 / 100);
        long safe = (milliwatts * 1_000L + live - 1) / live;
        return (int) Math.min(Integer.MAX_VALUE, safe);
    }

    /** The base current, plus the charge current unless {@code full}. */
    public static int request(int baseMilliamps, boolean full, int chargeMilliamps) {
        int base = Math.max(0, baseMilliamps);
        return full ? base : (int) Math.min(Integer.MAX_VALUE, (long) base + Math.max(0, chargeMilliamps));
    }

    private static int cappedResistance(int sourceMv, int cableMaxMilliamps, int cableMohm) {
        int requested = Math.max(0, cableMohm);
        if (requested == 0 || cableMaxMilliamps <= 0 || sourceMv <= 0)
            return requested;
        // The cable at full load may drop no more than the voltage above the kept floor.
        long allowed = sourceMv * (100L - VOLTAGE_KEEP_PERCENT) / 100;
        if (allowed <= 0) return 0;
        long cap = allowed * 1_000 / cableMaxMilliamps;
        return (int) Math.min(requested, Math.max(0, cap));
    }

    public static List<Delivery> solve(int sourceMv, int sourceMaxMa, int cableMaxMa, int cableMohm,
            Collection<Demand> demands) {
        // With no usable source or cable, every demand is still reported, switched off. The filter
        // below is skipped, so demands with no resistance or no request appear here too.
        if (sourceMv <= 0 || sourceMaxMa <= 0 || cableMaxMa <= 0) return off(demands);
        ArrayList<Demand> ordered = new ArrayList<>(demands.size());
        for (Demand d : demands) if (d.resistanceMilliohms > 0 && d.requestedMilliamps > 0) ordered.add(d);
        ordered.sort(BY_KEY);
        // Demands without resistance or request get no Delivery at all, and an input left empty by
        // the filter returns an empty list.
        if (ordered.isEmpty()) return List.of();
        int canMa = Math.min(sourceMaxMa, cableMaxMa);
        int n = ordered.size();
        int[] baseMa = new int[n];
        int[] chargeMa = new int[n];
        long baseTotal = 0;
        long chargeTotal = 0;
        for (int i = 0; i < n; i++) {
            Demand d = ordered.get(i);
            int request = Math.max(0, d.requestedMilliamps);
            // The record constructor already clamps base, but a negative request would leave base
            // above it, so it is clamped again against the non-negative request.
            int base = Math.clamp(d.baseMilliamps, 0, request);
            baseMa[i] = base;
            chargeMa[i] = request - base;
            baseTotal += base;
            chargeTotal += chargeMa[i];
        }
        int[] ma = new int[n];
        // Bases are all-or-nothing: a base that does not fit whole is skipped, and later smaller
        // bases may still fit. The skipped demands then compete only through the proportional
        // share of the leftover.
        if (baseTotal > canMa) {
            // Not every base fits: serve whole bases in key order, then share the rest.
            long remainingMa = canMa;
            for (int i = 0; i < n && remainingMa > 0; i++) {
                if (baseMa[i] <= 0 || baseMa[i] > remainingMa) continue;
                ma[i] = baseMa[i];
                remainingMa -= baseMa[i];
            }
            int[] residual = new int[n];
            long remaining = 0;
            for (int i = 0; i < n; i++) {
                // The residual is the whole request minus what was granted, so a skipped base is
                // shared again together with its charge.
                residual[i] = baseMa[i] + chargeMa[i] - ma[i];
                remaining += residual[i];
            }
            share(ma, residual, remaining, remainingMa);
        } else if (chargeTotal <= canMa - baseTotal) {
            for (int i = 0; i < n; i++) ma[i] = baseMa[i] + chargeMa[i];
        } else {
            for (int i = 0; i < n; i++) ma[i] = baseMa[i];
            share(ma, chargeMa, chargeTotal, canMa - baseTotal);
        }
        // The cable resistance is capped so that full cable load alone cannot pull the voltage
        // under the floor. The floor clamp below still guards the result.
        int cableMohmUsed = cappedResistance(sourceMv, cableMaxMa, cableMohm);
        long delivered = 0;
        for (int v : ma) delivered += v;
        long loss = delivered * cableMohmUsed / 1_000;
        int volts = (int) Math.max(0, sourceMv - loss);
        // The floor is taken against the source voltage, the same VOLTAGE_KEEP_PERCENT used in
        // cappedResistance.
        int floor = sourceMv * VOLTAGE_KEEP_PERCENT / 100;
        if (volts < floor) volts = floor;
        ArrayList<Delivery> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Demand d = ordered.get(i);
            // A supply counts as unsettled when it got less than it asked for or any cable drop
            // applied. With a nonzero cable resistance and current flowing, every delivery is
            // therefore unsettled.
            boolean unsettled = ma[i] < d.requestedMilliamps || volts < sourceMv;
            out.add(new Delivery(d.stableKey, new ElectricSupply(volts, ma[i],
                    (long) volts * ma[i] / 1_000, unsettled)));
        }
        return out;
    }

    private static void share(int[] ma, int[] requests, long totalRequest, long budget) {
        if (budget <= 0 || totalRequest <= 0) return;
        int n = ma.length;
        if (budget >= totalRequest) {
            for (int i = 0; i < n; i++) ma[i] += requests[i];
            return;
        }
        // Proportional split rounded down; the remainder goes to the lowest keys first.
        int[] grant = new int[n];
        long total = 0;
        for (int i = 0; i < n; i++) {
            // The product is computed in long because requests[i] times budget can exceed int.
            // Each grant is at most requests[i], since budget < totalRequest here.
            grant[i] = (int) (requests[i] * budget / totalRequest);
            total += grant[i];
        }
        // Flooring loses less than one unit per entry, so left is below n and the pass below
        // always hands it all out without going over any request.
        long left = budget - total;
        for (int i = 0; left > 0 && i < n; i++) {
            int room = (int) Math.min(requests[i] - grant[i], left);
            grant[i] += room;
            left -= room;
        }
        for (int i = 0; i < n; i++) ma[i] += grant[i];
    }

    /**
     * A store that can give up to {@code canGiveMilliamps} to the machines and
     * asks for its own charge through {@code charge}.
     */
    public record Bank(long stableKey, int canGiveMilliamps, Demand charge) {}

    /**
     * Result of {@link #pooled}: machine deliveries, discharge per bank, bank charges,
     * the current taken from the own source, and the cable limit when the cable was
     * the bottleneck (0 otherwise).
     */
    public record Pooled(List<Delivery> machines, Map<Long, Integer> discharges, List<Delivery> charges,
            int fromOwn, int cableLimitMa) {
        public int machineMilliamps() { return milliamps(machines); }
        public int chargeMilliamps() { return milliamps(charges); }
    }

    private static int milliamps(List<Delivery> deliveries) {
        int total = 0;
        for (Delivery delivery : deliveries) total += delivery.supply().milliamps();
        return total;
    }

    /**
     * Solves the machines against the own source plus everything the banks can give.
     * Current beyond the own source is drawn from the banks in proportion to what each
     * can give; when no bank had to discharge, spare own current charges the banks.
     */
    public static Pooled pooled(int sourceMv, int sourceMaxMa, int cableMaxMa, int cableMohm,
            Collection<Demand> machines, List<Bank> banks) {
        long storeRoom = 0;
        for (Bank bank : banks) storeRoom += Math.max(0, bank.canGiveMilliamps());
        // The pool is the own source plus all bank room, saturated at Integer.MAX_VALUE. The cable
        // limit still applies inside solve.
        int poolMa = (int) Math.min(Integer.MAX_VALUE, Math.max(0, sourceMaxMa) + storeRoom);
        List<Delivery> drawn = solve(sourceMv, poolMa, cableMaxMa, cableMohm, machines);
        int used = milliamps(drawn);
        // Own current is used first; only the excess counts as bank discharge.
        int grid = Math.min(used, Math.max(0, sourceMaxMa));
        int shortfall = used - grid;
        Map<Long, Integer> discharges = new LinkedHashMap<>();
        ArrayList<Bank> ordered = new ArrayList<>(banks);
        ordered.sort(BANKS_BY_KEY);
        if (shortfall > 0) {
            int left = shortfall;
            for (Bank bank : ordered) {
                int gave = (int) Math.min(bank.canGiveMilliamps(),
                        (long) shortfall * Math.max(0, bank.canGiveMilliamps()) / Math.max(1, storeRoom));
                discharges.put(bank.stableKey(), gave);
                left -= gave;
            }
            // Hand out the rounding remainder in key order.
            for (Bank bank : ordered) {
                if (left <= 0) break;
                // Banks reach this point only after the loop above put them in discharges, so get
                // never returns null here.
                int extra = discharges.get(bank.stableKey()) < bank.canGiveMilliamps()
                        ? Math.min(bank.canGiveMilliamps() - discharges.get(bank.stableKey()), left) : 0;
                discharges.merge(bank.stableKey(), extra, Integer::sum);
                left -= extra;
            }
        }
        // Own current the machines left unused charges the banks, but only when no bank discharged.
        List<Delivery> charges = List.of();
        // The leftover is bounded by both the own source and the cable, because the banks charge
        // over the same cable as the machines.
        int leftover = Math.min(Math.max(0, sourceMaxMa), cableMaxMa) - used;
        if (shortfall == 0 && leftover > 0 && !ordered.isEmpty()) {
            ArrayList<Demand> charging = new ArrayList<>(ordered.size());
            for (Bank bank : ordered) charging.add(bank.charge());
            // The leftover is passed as both source and cable limit, so the charges can never
            // exceed it.
            charges = solve(sourceMv, leftover, leftover, cableMohm, charging);
        }
        long requested = 0;
        for (Demand machine : machines) {
            if (machine.resistanceMilliohms() > 0 && machine.requestedMilliamps() > 0)
                requested += machine.requestedMilliamps();
        }
        // Bank charge requests count toward cable demand only when the banks could have charged,
        // which matches the condition that makes charges nonempty.
        if (shortfall == 0) for (Bank bank : ordered) {
            Demand charge = bank.charge();
            if (charge.resistanceMilliohms() > 0 && charge.requestedMilliamps() > 0)
                requested += charge.requestedMilliamps();
        }
        // A cable limit is reported only when the cable, rather than the pool, bounded the solve
        // and the requests actually exceeded it.
        int cableLimitMa = cableMaxMa > 0 && cableMaxMa < poolMa && requested > cableMaxMa
                ? cableMaxMa : 0;
        return new Pooled(drawn, discharges, charges, grid, cableLimitMa);
    }

    /**
     * Split {@code total} in the order the offers are given: each one takes what it
     * offered, as far as what is left goes.
     */
    public static int[] fill(int total, int[] offers) {
        int[] taken = new int[offers.length];
        long left = Math.max(0, total);
        for (int i = 0; i < offers.length && left > 0; i++) {
            // Negative offers take nothing. Once total is used up, the remaining entries stay 0.
            taken[i] = (int) Math.min(left, Math.max(0, offers[i]));
            left -= taken[i];
        }
        return taken;
    }

    /** The smallest source key, or {@link Long#MIN_VALUE} when there is none. */
    public static long owningSource(Collection<Long> stableSourceKeys) {
        // Long.MIN_VALUE marks an empty collection, so a real key equal to it cannot be told apart
        // from none.
        return stableSourceKeys.stream().mapToLong(Long::longValue).min().orElse(Long.MIN_VALUE);
    }

    private static List<Delivery> off(Collection<Demand> demands) {
        return demands.stream().sorted(Comparator.comparingLong(Demand::stableKey))
                .map(demand -> new Delivery(demand.stableKey(), ElectricSupply.OFF)).toList();
    }
    private CircuitSolver() {}
}
