/*
 * Finds every control input reachable from one logic output through connected copper wires, then
 * divides that output's voltage and current among them using ControlSolver and pushes each result
 * to its input. The search starts at the wire in front of the output and runs breadth-first. It
 * also counts any other enabled outputs it meets as extra sources. A per-level map remembers which
 * inputs each source last fed. Every new solve, and every disconnect, first switches those
 * remembered inputs OFF, so inputs that are no longer reachable do not keep a stale signal.
 */
package com.melnevex.tech.electricity.control;

import com.melnevex.tech.electricity.CopperWireBlock;
import com.melnevex.tech.electricity.ElectricityContent;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

/** Solves the control bundle currently attached to an enabled logic output. */
public final class ControlNetworks {
    /**
     * Caps the number of positions the search will dequeue and mark, so a huge wire network stops
     * partway instead of scanning without limit.
     */
    public static final int MAX_VISITED = 1024;
    /**
     * Keyed by level, then by the source's packed position. It holds the inputs that source fed on
     * its last solve. The weak keys let an unloaded level be dropped even without forget().
     */
    private static final Map<ServerLevel, Map<Long, Set<ControlInput>>> PREVIOUS = new WeakHashMap<>();

    public static void solveFromOutput(ServerLevel level, BlockPos sourcePos,
                                       Direction outputSide, ControlOutput source) {
        // Runs before the enabled check, so an output that has been switched off or drained still
        // clears the inputs it fed last time.
        disconnectOutput(level, sourcePos);
        if (!source.outputEnabled() || source.outputMillivolts() <= 0
                || source.maximumMicroamps() <= 0) return;
        BlockPos first = sourcePos.relative(outputSide);
        if (!level.isLoaded(first) || !level.getBlockState(first)
                .is(ElectricityContent.COPPER_WIRE.get())) return;

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<Long> visited = new HashSet<>();
        // Keyed by the packed block position, so one block counts as a single input even when
        // several wire faces touch it. The ascending keys also give the demands a stable order.
        TreeMap<Long, ControlInput> inputs = new TreeMap<>();
        HashSet<ControlOutput> outputs = new HashSet<>();
        outputs.add(source);
        queue.add(first);
        while (!queue.isEmpty() && visited.size() < MAX_VISITED) {
            BlockPos wire = queue.removeFirst();
            // The same wire can be queued from several neighbours; the visited set makes any
            // repeat a no-op.
            if (!visited.add(wire.asLong()) || !level.isLoaded(wire)) continue;
            BlockState wireState = level.getBlockState(wire);
            if (!wireState.is(ElectricityContent.COPPER_WIRE.get())) continue;
            DyeColor color = wireState.getValue(CopperWireBlock.COLOR);
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = wire.relative(direction);
                if (!level.isLoaded(neighbor)) continue;
                BlockState state = level.getBlockState(neighbor);
                if (state.is(ElectricityContent.COPPER_WIRE.get())) {
                    // Only wires whose colours connect join the search. A terminal next to any
                    // visited wire is still picked up, whatever its colour.
                    if (CopperWireBlock.colorsConnect(color,
                            state.getValue(CopperWireBlock.COLOR))) queue.addLast(neighbor);
                    continue;
                }
                ControlTerminal terminal = level.getCapability(ControlCapabilities.TERMINAL,
                        neighbor, direction.getOpposite());
                // A terminal can be both an input and an output, and then it is recorded in both
                // collections.
                if (terminal instanceof ControlInput input)
                    inputs.put(neighbor.asLong(), input);
                if (terminal instanceof ControlOutput output && output.outputEnabled())
                    outputs.add(output);
            }
        }

        // The input set is recorded even when it is empty, so the next disconnect still finds an
        // entry to remove.
        PREVIOUS.computeIfAbsent(level, ignored -> new HashMap<>())
                .put(sourcePos.asLong(), new HashSet<>(inputs.values()));
        // Counts the starting output plus every distinct enabled output that was found. Each one
        // is added to a set, so an output reached through several wires counts once.
        int activeSources = outputs.size();
        List<ControlSolver.Demand> demands = inputs.entrySet().stream()
                .map(entry -> new ControlSolver.Demand(entry.getKey(),
                        entry.getValue().resistanceOhms(),
                        entry.getValue().requestedMicroamps(source.outputMillivolts())))
                .toList();
        for (ControlSolver.Delivery delivery : ControlSolver.solve(activeSources,
                source.outputMillivolts(), source.maximumMicroamps(), demands)) {
            // Deliveries are matched back to their inputs by the packed-position key. A key with
            // no matching input is skipped.
            ControlInput input = inputs.get(delivery.stableKey());
            if (input != null) input.acceptControl(delivery.signal());
        }
    }

    public static void disconnectOutput(ServerLevel level, BlockPos sourcePos) {
        Map<Long, Set<ControlInput>> bySource = PREVIOUS.get(level);
        if (bySource == null) return;
        Set<ControlInput> old = bySource.remove(sourcePos.asLong());
        if (old != null) old.forEach(input -> input.acceptControl(ControlSignal.OFF));
    }

    public static void forget(ServerLevel level) { PREVIOUS.remove(level); }
    public static void forgetAll() { PREVIOUS.clear(); }
    private ControlNetworks() {}
}
