/*
 * Models a shared memory budget for a computer's Volt VMs. allocate() adds each charge to a per-VM
 * map and to a running total. When the total passes capacity, measure() walks every VM's roots
 * with an identity-keyed seen set, weighs each reachable value once, and swaps in the fresh per-VM
 * figures. The VM list comes from the supplier at each census, and admit() runs a census with the
 * newcomer included.
 */
package com.melnevex.tech.volt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A computer's modelled memory, shared by all its programs. VMs charge it as they allocate; when
 * the charges pass the capacity, a census traces what every VM still reaches and replaces the
 * running totals with the live figures. Only if the live memory is still over the capacity does
 * the allocation fail, with an "out of memory" error in the VM that asked.
 */
public final class Heap {
    private final long capacity;
    /**
     * Asked anew at each census, so VMs that are no longer listed drop out of the totals.
     */
    private final Supplier<List<Vm>> vms;
    /** Bytes charged to each VM: live at the last census, plus what it allocated since. */
    private Map<Vm, Long> byVm = new IdentityHashMap<>();
    private long used;

    public Heap(long capacity, Supplier<List<Vm>> vms) {
        // A negative capacity is clamped to zero.
        this.capacity = Math.max(0, capacity);
        this.vms = vms;
    }

    public long capacity() {
        return capacity;
    }

    public long used() {
        return used;
    }

    public long free() {
        // Gives zero rather than a negative number when used exceeds capacity.
        return Math.max(0, capacity - used);
    }

    /** The bytes charged to one VM. */
    public long usedBy(Vm vm) {
        return byVm.getOrDefault(vm, 0L);
    }

    /** Charges {@code vm} for {@code bytes}; fails when even a census leaves no room. */
    public void allocate(Vm vm, long bytes) {
        // Zero or negative charges are ignored.
        if (bytes <= 0) {
            return;
        }
        byVm.merge(vm, bytes, Long::sum);
        used += bytes;
        // For example, with capacity 1000 and used 950, a 100-byte charge makes 1050, so a census
        // runs; if it finds 700 live, used becomes 700 and no error is thrown.
        if (used > capacity) {
            measure(vm);
            if (used > capacity) {
                throw new VoltException("out of memory (" + used + " of " + capacity + " bytes in use)", 0);
            }
        }
    }

    /** Takes a new VM into the pool: measures it, and refuses it when the pool cannot hold it. */
    public void admit(Vm vm) {
        measure(vm);
        if (used > capacity) {
            throw new VoltException("out of memory (" + used + " of " + capacity + " bytes needed)", 0);
        }
    }

    /**
     * The census: traces every VM's roots and recounts the live bytes. A value reached from two
     * VMs counts once, for the first. {@code extra} is measured too if the supplier does not list
     * it (null for none).
     */
    public void measure(Vm extra) {
        List<Vm> all = new ArrayList<>(vms.get());
        if (extra != null && !all.contains(extra)) {
            all.add(extra);
        }
        // These are identity maps, so two equal but distinct strings each count, while one object
        // reached twice counts once.
        Map<Object, Boolean> seen = new IdentityHashMap<>();
        Map<Vm, Long> counted = new IdentityHashMap<>();
        long total = 0;
        ArrayDeque<Object> todo = new ArrayDeque<>();
        for (Vm vm : all) {
            // Each VM starts from its frame bytes before its reachable values are added.
            long bytes = vm.frameBytes();
            vm.roots(todo);
            while (!todo.isEmpty()) {
                Object o = todo.pop();
                // Already seen, perhaps from an earlier VM in the list, so it is not charged
                // again.
                if (seen.put(o, Boolean.TRUE) != null) {
                    continue;
                }
                bytes += weigh(o, todo);
            }
            counted.put(vm, bytes);
            total += bytes;
        }
        // The old per-VM charges are replaced wholesale, including bytes charged since the last
        // census.
        byVm = counted;
        used = total;
    }

    /** The bytes of one value, pushing the values it holds. */
    private static long weigh(Object o, ArrayDeque<Object> todo) {
        switch (o) {
            case String s -> {
                return Vm.shallowBytes(s);
            }
            case VList l -> {
                for (Object x : l) {
                    push(x, todo);
                }
                return Vm.shallowBytes(l);
            }
            case VMap m -> {
                for (Map.Entry<Object, Object> e : m.entrySet()) {
                    push(e.getKey(), todo);
                    push(e.getValue(), todo);
                }
                return Vm.shallowBytes(m);
            }
            case Cell c -> {
                push(c.value, todo);
                return 8;
            }
            case Closure c -> {
                for (Cell cell : c.upvalues) {
                    push(cell, todo);
                }
                // A header of 16 bytes plus 8 per upvalue, so three upvalues weigh 40 bytes.
                return 16L + 8L * c.upvalues.length;
            }
            case VRange r -> {
                return 32;
            }
            default -> {
                // Iterators weigh themselves; numbers, booleans, natives and host values are free.
                return Vm.isIter(o) ? Vm.iterBytes(o, todo) : 0;
            }
        }
    }

    private static void push(Object v, ArrayDeque<Object> todo) {
        // Doubles, booleans and null weigh nothing and hold nothing, so they never enter the
        // queue.
        if (v != null && !(v instanceof Double) && !(v instanceof Boolean)) {
            todo.push(v);
        }
    }
}
