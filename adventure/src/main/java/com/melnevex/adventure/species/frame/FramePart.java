package com.melnevex.adventure.species.frame;

import java.util.Locale;

/**
 * The loose parts a Construct fits its body with, each to one slot.
 */
public enum FramePart {
    /** The smaller cell: stores coal points that top up the core. */
    CAPACITOR_BANK(Slot.CORE, 600, 10),
    /** The larger cell. */
    ACCUMULATOR(Slot.CORE, 1200, 20),
    /** Plating that takes part of a blow and wears for it. */
    TRAUMA_PLATING(Slot.CASING, 400, 0),
    /** A hull that adds to the pressure tolerance. */
    PRESSURE_HULL(Slot.CASING, 360, 0),
    /** A drill arm that mines as a pickaxe would, faster. */
    DRILL_ARM(Slot.ARM, 1500, 0),
    /** A coil that lengthens the arc's reach. */
    ARC_COIL(Slot.ARM, 200, 0);

    /** The slot a part fits. */
    public final Slot slot;

    /** Maximum damage value of this part item. */
    public final int wear;

    /** Fuel points the part stores: 0 for anything but a cell. */
    public final int capacity;

    /** Where in the body a part fits - one part per slot at a time. */
    public enum Slot {
        /**
         * Slot order and names are part of the id() strings, so renaming a constant changes those
         * ids.
         */
        CORE,
        CASING,
        ARM;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The wear value becomes the item's max damage, and a capacity above zero marks the part as a
     * cell.
     */
    FramePart(Slot slot, int wear, int capacity) {
        this.slot = slot;
        this.wear = wear;
        this.capacity = capacity;
    }

    public String id() {
        // Part ids are the registry names of the items, so renaming a constant renames its item.
        return name().toLowerCase(Locale.ROOT);
    }
}
