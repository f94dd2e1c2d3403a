package com.melnevex.tech.travel.lift;

import net.minecraft.world.item.Item;

/** Item for a lift car of one kind. */
public final class LiftCarItem extends Item {

    private final LiftKind kind;

    /**
     * The kind is fixed for the life of the item.
     */
    public LiftCarItem(final LiftKind kind, final Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public LiftKind kind() {
        return kind;
    }
}
