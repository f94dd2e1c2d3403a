/*
 * Implements ContainerData over a growing list of suppliers. A machine calls add, clamped or flag
 * once per value while building its menu, and get evaluates that slot's supplier on every read.
 * The index order is set by the call order, so readers must use the same order the slots were
 * added in.
 */
package com.melnevex.tech.machine.base;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.minecraft.world.inventory.ContainerData;

/**
 * A machine's menu data, built from live readings: each {@code add} appends one slot read from the
 * machine whenever the menu syncs, so the numbers can never go stale. Slots are numbered in the
 * order they were added.
 */
public final class MachineData implements ContainerData {

    private final List<IntSupplier> slots = new ArrayList<>();

    /** One int reading. */
    public MachineData add(IntSupplier value) {
        slots.add(value);
        return this;
    }

    /** One long reading, clamped into the int range so a large figure pins at the limit instead of wrapping. */
    public MachineData clamped(LongSupplier value) {
        // A reading of 3,000,000,000 is sent as 2,147,483,647 instead of wrapping to a negative
        // int.
        slots.add(() -> (int) Math.clamp(value.getAsLong(), Integer.MIN_VALUE, Integer.MAX_VALUE));
        return this;
    }

    /** One yes/no reading, as 1 or 0. */
    public MachineData flag(BooleanSupplier value) {
        slots.add(() -> value.getAsBoolean() ? 1 : 0);
        return this;
    }

    @Override
    public int get(int index) {
        // An index outside the list reads as 0 instead of throwing.
        return index >= 0 && index < slots.size() ? slots.get(index).getAsInt() : 0;
    }

    /** The readings come from the machine itself; a value pushed from outside is not kept. */
    @Override
    public void set(int index, int value) {
    }

    @Override
    public int getCount() {
        return slots.size();
    }
}
