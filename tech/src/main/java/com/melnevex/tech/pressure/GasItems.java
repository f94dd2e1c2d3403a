/*
 * Reads and writes the breathing-gas data component on item stacks, so any item carrying it counts
 * as a vessel. gas, holdsGas and ratedAtm all share the same null and empty-stack check.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Items that hold breathing gas (cylinders, tanks): the gas rides in the BREATHING_GAS component. */
public final class GasItems {
    private GasItems() {
    }

    /** The gas the stack holds, or null for anything that holds none. */
    public static @Nullable BreathingGas gas(ItemStack stack) {
        // A null or empty stack reports no gas, even if it still carries the component.
        return stack == null || stack.isEmpty() ? null : stack.get(CoreEnvironment.BREATHING_GAS);
    }

    public static void set(ItemStack stack, BreathingGas gas) {
        // This replaces any gas already on the stack.
        stack.set(CoreEnvironment.BREATHING_GAS, gas);
    }

    public static boolean holdsGas(ItemStack stack) {
        return gas(stack) != null;
    }

    /** The pressure the vessel is rated to, in atm; 0 for anything that holds no gas. */
    public static double ratedAtm(ItemStack stack) {
        BreathingGas gas = gas(stack);
        return gas == null ? 0.0 : gas.maxFillAtm();
    }
}
