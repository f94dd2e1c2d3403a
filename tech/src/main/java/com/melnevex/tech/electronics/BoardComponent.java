/*
 * Names the three discrete parts that board material counts are given in, and maps each to its
 * registered item, looked up afresh on every stack() call.
 */
package com.melnevex.tech.electronics;

import net.minecraft.world.item.ItemStack;

/** The discrete parts a board is etched with, and that salvaging gives back. */
public enum BoardComponent {
    RESISTOR,
    CAPACITOR,
    TRANSISTOR;

    /** One of this part as an item. */
    public ItemStack stack() {
        // The switch expression over the enum has no default, so a new constant must be given a
        // case before this compiles.
        return new ItemStack(switch (this) {
            case RESISTOR -> ElectronicsContent.RESISTOR.get();
            case CAPACITOR -> ElectronicsContent.CAPACITOR.get();
            case TRANSISTOR -> ElectronicsContent.TRANSISTOR.get();
        });
    }
}
