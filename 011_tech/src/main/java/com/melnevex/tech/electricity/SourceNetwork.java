package com.melnevex.tech.electricity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

/// Shared circuit discovery and delivery for source endpoints: walks the
/// copper wire network around a source and shares its current between the
/// machines and banks attached to it.
public final class SourceNetwork {
    /**
     * Upper bound on distinct positions walked in one scan; the walk stops once this many have
     * been seen.
     */
    public static final int MAX_VISITED = 1024;

    /// Ticks over which a pooled bank discharge is applied.
    public static final int DELIVERY_TICKS = 5;

    public record Network(List<BlockPos> wires, Set<Long> sources, Set<Long> primary,
                          TreeMap<Long, ElectricLoad> loads, int capacityMa, int resistanceMohm) {
        /// Whether `pos` is the owning source of this network, chosen among
        /// the primary (non-storage) sources, or among all sources when
        /// there is no primary one.
        public boolean ownedBy(BlockPos pos) {
            // Falls back to all sources only when there is no primary one, so a storage source
            // owns the network only when no generator is present.
            return com.melnevex.tech.electricity.CircuitSolver.owningSource(
                    primary.isEmpty() ? sources : primary) == pos.asLong();
        }

        /// Only loads with a non-zero resistance that request current count
        /// as demand.
        public boolean hasDemand(int millivolts) {
            return loads.values().stream()
                    .anyMatch(l -> l.resistanceMilliohms() > 0
                            && l.requestedMilliamps(millivolts) > 0);
        }
    }

    public record Delivered(int milliamps, int millivolts, long milliwatts) {
        public static final Delivered NONE = new Delivered(0, 0, 0);
    }

    private SourceNetwork() {
    }

    /// Scan from a non-storage source.
    public static Network scan(ServerLevel level, BlockPos pos, boolean enabled) {
        return scan(level, pos, enabled, false);
    }

    /// Breadth-first walk of the wire network around `pos`, collecting wires,
    /// enabled sources and loads. A storage source counts as a source but not
    /// as a primary one.
    public static Network scan(ServerLevel level, BlockPos pos, boolean enabled, boolean storage) {
        record Step(BlockPos pos, int resistance, DyeColor from) {}
        ArrayDeque<Step> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        ArrayList<BlockPos> wires = new ArrayList<>();
        HashSet<Long> sources = new HashSet<>();
        HashSet<Long> primary = new HashSet<>();
        // Sorted keys make the order of loads, and so the solver input, the same on every scan.
        TreeMap<Long, ElectricLoad> loads = new TreeMap<>();
        int capacity = Integer.MAX_VALUE;
        int maxResistance = 0;
        if (enabled) sources.add(pos.asLong());
        if (enabled && !storage) primary.add(pos.asLong());
        // The starting block is never added to the seen set, so the walk can reach it again
        // through a wire, where it may count as an endpoint.
        for (Direction d : Direction.values()) queue.add(new Step(pos.relative(d), 0, null));
        while (!queue.isEmpty() && seen.size() < MAX_VISITED) {
            Step step = queue.removeFirst();
            // Unloaded positions are skipped without being marked seen, so a later path can still
            // visit them.
            if (!level.isLoaded(step.pos)) continue;
            BlockState state = level.getBlockState(step.pos);
            if (state.is(ElectricityContent.COPPER_WIRE.get())) {
                DyeColor wireColor = state.getValue(CopperWireBlock.COLOR);
                // a wire is entered only if its color connects with the
                // wire it was reached from
                if ((step.from != null && !CopperWireBlock.colorsConnect(step.from, wireColor))
                        || !seen.add(step.pos.asLong())) continue;
                WireGauge gauge = WireGauge.fromTier(state.getValue(CopperWireBlock.GAUGE));
                // Network capacity is the lowest capacity of any wire gauge walked.
                capacity = Math.min(capacity, gauge.capacityMilliamps);
                // Resistance builds up along the path and is capped at 1,000,000 milliohms, which
                // keeps the sum from overflowing.
                int nextR = Math.min(1_000_000, step.resistance + gauge.resistanceMilliohmsPerBlock);
                maxResistance = Math.max(maxResistance, nextR);
                wires.add(step.pos.immutable());
                // Neighbours of every wire are queued, and duplicates are filtered when they come
                // out of the queue.
                for (Direction d : Direction.values()) queue.addLast(new Step(step.pos.relative(d), nextR, wireColor));
            } else {
                // A non-wire block is marked seen on its first visit, so it is checked for an
                // endpoint once only, even if no wire touches it.
                if (!seen.add(step.pos.asLong())) continue;
                for (Direction side : Direction.values()) {
                    // Only blocks touching a wire count as endpoints, and each
                    // non-wire block contributes at most one endpoint.
                    BlockPos wirePos = step.pos.relative(side);
                    if (!level.isLoaded(wirePos) || !level.getBlockState(wirePos).is(ElectricityContent.COPPER_WIRE.get())) continue;
                    ElectricNode node = level.getCapability(ElectricityCapabilities.NODE,
                            step.pos, side);
                    if (node == null) continue;
                    if (node instanceof ElectricSource source && source.sourceEnabled()) {
                        sources.add(step.pos.asLong());
                        if (!(node instanceof ElectricStorage)) primary.add(step.pos.asLong());
                    }
                    if (node instanceof ElectricLoad load) {
                        loads.put(step.pos.asLong(), load);
                    }
                    // Stops after the first side with a wire that has a node, so each block's
                    // capability is looked up from one side only.
                    break;
                }
            }
        }
        return new Network(wires, sources, primary, loads,
                capacity == Integer.MAX_VALUE ? 0 : capacity, maxResistance);
    }

    /// Feed the scanned network. `sourceMv`/`availableMa` come from the
    /// source; demand is read from the loads.
    public static Delivered deliver(ServerLevel level, BlockPos pos, Network network, int sourceMv, int availableMa) {
        ArrayList<CircuitSolver.Demand> machines = new ArrayList<>();
        ArrayList<CircuitSolver.Bank> banks = new ArrayList<>();
        for (Map.Entry<Long, ElectricLoad> e : network.loads().entrySet()) {
            ElectricLoad load = e.getValue();
            var demand = new CircuitSolver.Demand(e.getKey(), load.resistanceMilliohms(),
                    load.requestedMilliamps(sourceMv));
            if (load instanceof ElectricStorage bank) {
                banks.add(new CircuitSolver.Bank(e.getKey(), bank.dischargeMilliamps(sourceMv), demand));
            } else {
                machines.add(demand);
            }
        }
        // Share the available current between machines and banks
        var pooled = CircuitSolver.pooled(sourceMv, availableMa, network.capacityMa(),
                network.resistanceMohm(), machines, banks);
        int sagMv = 0;
        long machineMilliwatts = 0;
        long chargeMilliwatts = 0;
        for (var d : pooled.machines()) {
            ElectricLoad load = network.loads().get(d.stableKey());
            // A load that is missing from the scan is skipped, but its supply still counts toward
            // sag and power.
            if (load != null) load.acceptElectricity(d.supply());
            sagMv = Math.max(sagMv, d.supply().millivolts());
            machineMilliwatts += d.supply().milliwatts();
        }
        // banks picked to discharge release their share over DELIVERY_TICKS
        pooled.discharges().forEach((key, ma) -> {
            if (ma > 0 && network.loads().get(key) instanceof ElectricStorage bank) {
                bank.discharge(new ElectricSupply(sourceMv, ma,
                        (long) sourceMv * ma / 1000L, false), DELIVERY_TICKS);
            }
        });
        for (var d : pooled.charges()) {
            ElectricLoad load = network.loads().get(d.stableKey());
            if (load != null) load.acceptElectricity(d.supply());
            sagMv = Math.max(sagMv, d.supply().millivolts());
            chargeMilliwatts += d.supply().milliwatts();
        }
        int deliveredMa = pooled.machineMilliamps() + pooled.chargeMilliamps();
        // Wires are marked live only when current actually flowed and at least one wire was
        // walked.
        if (deliveredMa > 0 && !network.wires().isEmpty()) {
            ElectricityRuntime.markLive(level, pos, network.wires(), sagMv, deliveredMa);
        }
        // only the source's own share of the machine power counts as its output
        int machineMilliamps = pooled.machineMilliamps();
        long ownMachineMilliwatts = machineMilliamps == 0 ? 0
                : machineMilliwatts * pooled.fromOwn() / machineMilliamps;
        return new Delivered(pooled.fromOwn() + pooled.chargeMilliamps(), sagMv,
                ownMachineMilliwatts + chargeMilliwatts);
    }

}
