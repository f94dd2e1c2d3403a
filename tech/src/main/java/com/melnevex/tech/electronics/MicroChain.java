/*
 * Keeps one Slot per socket, holding a chip's compiled program, globals, mem map, fault and last
 * printed line across ticks. tick walks the sockets in order, reloads a slot whenever the seated
 * chip differs from the one it was loaded for, and passes the rail array through run. run binds a
 * fresh set of builtins to that slot and to that tick's rails. A faulted slot passes its rails on
 * unchanged until reset() runs, the socket is emptied, or a different chip is seated.
 */
package com.melnevex.tech.electronics;

import com.melnevex.tech.computer.bus.BusValues;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.volt.Closure;
import com.melnevex.tech.volt.NativeFn;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Values;
import com.melnevex.tech.volt.Volt;
import com.melnevex.tech.volt.VoltException;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.Stdlib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The execution engine behind an electronics frame's chip sockets. Each tick
 * the seated programs run once, in socket order, as a loop: the first chip
 * reads the frame's input rails, each next chip reads the rails the one
 * before it wrote, and the last chip's rails are the frame's output.
 *
 * <p>A program sees {@code input(n)} and {@code output(n, value)} for rails
 * 1 to 4 (rails it does not write pass through unchanged), {@code print(...)}
 * for a status line, {@code devices()} and {@code call(id, op, ...)} for the
 * machines touching the frame. The program runs from the top each tick; what
 * it keeps in the {@code mem} map lives on between ticks. A program
 * that fails, runs past its budget or does not fit its chip is faulted and
 * skipped until the chain is reset.
 */
public final class MicroChain {
    /** Rails per chain. */
    public static final int RAILS = 4;
    /** Instructions one chip may run per tick. */
    public static final int BUDGET = 4_000;

    /** One seated chip: its program name, its source and the chip's size. */
    public record Chip(String name, String source, int capacityBytes) {}

    /**
     * Mutable per-socket state that lasts only as long as the same chip stays in the socket.
     */
    private static final class Slot {
        Chip chip;
        String source;
        Closure main;
        /**
         * The same map is handed to every Vm built for this slot, tick after tick.
         */
        Map<String, Object> globals = new HashMap<>();
        /** The program's memory between ticks: the {@code mem} map. */
        final VMap mem = new VMap();
        String fault = "";
        String message = "";
    }

    /**
     * Indexed by socket. An entry is null for an empty socket, or before the first tick after
     * reset.
     */
    private final Slot[] slots = new Slot[RAILS];

    /** Forgets every program's state and fault. */
    public void reset() {
        // On the next tick every seated chip is compiled again, with empty mem, globals and fault.
        Arrays.fill(slots, null);
    }

    /** The socket's fault, or "" when running (or empty). */
    public String fault(int socket) {
        Slot s = socket >= 0 && socket < slots.length ? slots[socket] : null;
        return s == null ? "" : s.fault;
    }

    /** The socket's last printed line, or "". */
    public String message(int socket) {
        Slot s = socket >= 0 && socket < slots.length ? slots[socket] : null;
        return s == null ? "" : s.message;
    }

    /**
     * Runs every seated chip once. {@code chips} is indexed by socket (null
     * for an empty socket); {@code inputs} are the rails going in.
     */
    public Object[] tick(List<Chip> chips, Object[] inputs, Supplier<List<Device>> neighbours) {
        // Arrays.copyOf pads to four rails with null and cuts off extra inputs, so a rail with no
        // input reads null.
        Object[] rails = Arrays.copyOf(inputs, RAILS);
        for (int i = 0; i < RAILS; i++) {
            Chip chip = i < chips.size() ? chips.get(i) : null;
            if (chip == null) {
                // Emptying a socket drops its slot, so re-seating even the same chip starts fresh.
                slots[i] = null;
                continue;
            }
            Slot slot = slots[i];
            // Chip is a record, so equals compares name, source and capacity. Any edit to the
            // source reloads the slot and discards its mem.
            if (slot == null || !chip.equals(slot.chip)) {
                slot = load(chip);
                slots[i] = slot;
            }
            // A faulted chip is skipped, so the next chip reads the same rails this one received.
            if (!slot.fault.isEmpty()) continue;
            rails = run(slot, rails, neighbours);
        }
        return rails;
    }

    private static Slot load(Chip chip) {
        Slot s = new Slot();
        s.chip = chip;
        s.source = chip.source();
        // Size is counted in UTF-8 bytes, so non-ASCII source fits fewer characters on a chip. An
        // oversize program is never compiled.
        if (chip.source().getBytes(StandardCharsets.UTF_8).length > chip.capacityBytes()) {
            s.fault = "program too large for a " + chip.capacityBytes() + " byte chip";
            return s;
        }
        try {
            s.main = Volt.compile(chip.source(), chip.name().isEmpty() ? "chip" : chip.name());
        } catch (VoltException e) {
            // A program that fails to compile keeps a null main, and the non-empty fault keeps
            // tick from ever running it.
            s.fault = e.getMessage() == null ? "does not compile" : e.getMessage();
        }
        return s;
    }

    private Object[] run(Slot slot, Object[] in, Supplier<List<Device>> neighbours) {
        // Two copies are taken: input() keeps reading the rails as they arrived even after
        // output() writes, and a faulted run returns the untouched copy.
        final Object[] reading = in.clone();
        final Object[] writing = in.clone();
        // The builtins are rebuilt on every run so that their closures capture this tick's arrays,
        // this slot and the neighbour supplier.
        Map<String, Object> builtins = Stdlib.core();
        builtins.put("mem", slot.mem);
        builtins.put("input", new NativeFn("input", NativeFn.Kind.PURE, (vm, args) ->
                reading[rail(args)]));
        builtins.put("output", new NativeFn("output", NativeFn.Kind.EFFECT, (vm, args) -> {
            // output(n) with no value writes null to the rail.
            Object v = args.length > 1 ? args[1] : null;
            writing[rail(args)] = v;
            return v;
        }));
        builtins.put("print", new NativeFn("print", NativeFn.Kind.EFFECT, (vm, args) -> {
            StringBuilder sb = new StringBuilder();
            for (Object a : args) {
                if (!sb.isEmpty()) sb.append(' ');
                sb.append(Values.str(a));
            }
            // Each print overwrites the last one, and the line is cut to 120 characters.
            slot.message = sb.length() > 120 ? sb.substring(0, 120) : sb.toString();
            return null;
        }));
        // The neighbour supplier is queried afresh on every call, so devices reflect the world at
        // the moment the script asks.
        builtins.put("devices", new NativeFn("devices", NativeFn.Kind.WORLD_READ, (vm, args) -> {
            List<Object> out = new ArrayList<>();
            for (Device d : neighbours.get()) {
                Map<String, Object> m = new java.util.LinkedHashMap<>();
                m.put("id", d.info().id());
                m.put("kind", d.info().kind());
                m.put("label", d.info().label());
                out.add(m);
            }
            return BusValues.out(out);
        }));
        builtins.put("call", new NativeFn("call", NativeFn.Kind.WORLD_WRITE, (vm, args) -> {
            if (args.length < 2) throw new VoltException("call(id, op, ...) needs an id and an operation", 0);
            String id = Values.str(args[0]);
            String op = Values.str(args[1]);
            // The first neighbour whose id matches takes the call. Its extra arguments pass
            // through BusValues.in and the result through BusValues.out.
            for (Device d : neighbours.get()) {
                if (!d.info().id().equals(id)) continue;
                List<Object> rest = new ArrayList<>();
                for (int k = 2; k < args.length; k++) rest.add(BusValues.in(args[k]));
                try {
                    return BusValues.out(d.call(op, rest));
                } catch (DeviceException e) {
                    // Device errors are rethrown as VoltException carrying the device's message.
                    throw new VoltException(e.getMessage(), 0);
                }
            }
            throw new VoltException("no device " + id + " touches this frame", 0);
        }));
        try {
            Vm vm = new Vm(slot.main, builtins, slot.globals);
            // The program runs from the top on every tick, for at most BUDGET instructions.
            vm.run(BUDGET);
            // Only DONE leaves the slot unfaulted. RUNNING after run() returns means the budget
            // ran out, and SUSPENDED means the program tried to wait.
            switch (vm.status()) {
                case DONE -> { }
                case FAILED -> slot.fault = vm.failure() == null ? "failed" : String.valueOf(vm.failure().getMessage());
                case SUSPENDED -> slot.fault = "a chip cannot wait";
                case RUNNING -> slot.fault = "ran past its " + BUDGET + " instruction budget";
            }
        } catch (VoltException e) {
            slot.fault = String.valueOf(e.getMessage());
        } catch (RuntimeException e) {
            // Any other runtime exception is recorded only by its class name.
            slot.fault = "crashed: " + e.getClass().getSimpleName();
        }
        // A run that faults discards all of this tick's output writes and passes the incoming
        // rails on. The stored fault keeps the chip skipped on later ticks.
        return slot.fault.isEmpty() ? writing : reading;
    }

    private static int rail(Object[] args) {
        Object v = args.length > 0 ? args[0] : null;
        // Rail numbers arrive as Double and must be whole numbers from 1 to 4, so input(0) and
        // output(2.5, x) fail. The result is shifted to a 0-based index.
        if (!(v instanceof Double d) || d != Math.floor(d) || d < 1 || d > RAILS) {
            throw new VoltException("rails are numbered 1 to " + RAILS, 0);
        }
        return d.intValue() - 1;
    }

}
