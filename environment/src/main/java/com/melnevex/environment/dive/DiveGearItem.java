/*
 * An item that carries which piece of diving kit it is; the kind is fixed once the item is built.
 */
package com.melnevex.environment.dive;

import net.minecraft.world.item.Item;

/** A wearable piece of diving kit; its {@link Kind} says what it does for the diver. */
public class DiveGearItem extends Item {

    /** The pieces of kit. */
    public enum Kind { MASK, FINS, WETSUIT, DRYSUIT }

    private final Kind kind;

    public DiveGearItem(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }
}
