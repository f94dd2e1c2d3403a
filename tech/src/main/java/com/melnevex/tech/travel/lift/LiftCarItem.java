package com.melnevex.tech.travel.lift;

import com.melnevex.core.tier.Tier;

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

    /** A car item of a fixed tier. */
    public LiftCarItem(final LiftKind kind, final Tier tier, final Item.Properties properties) {
        this(kind, properties);
        this.tier = tier;
    }

    private Tier tier = Tier.T1;

    public Tier tier() {
        return tier;
    }

    public LiftKind kind() {
        return kind;
    }
}
