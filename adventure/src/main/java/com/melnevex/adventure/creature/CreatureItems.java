package com.melnevex.adventure.creature;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The creature items other than spawn eggs.
 */
public final class CreatureItems {

    /** An owl pellet. */
    public static final DeferredItem<Item> OWL_PELLET =
            Creatures.ITEMS.registerSimpleItem("owl_pellet");

    /** A seabunny in a bucket of water, handled like a fish bucket. */
    public static final DeferredItem<MobBucketItem> SEABUNNY_BUCKET =
            Creatures.ITEMS.registerItem("seabunny_bucket",
                    p -> new MobBucketItem(Creatures.SEABUNNY.type(), Fluids.WATER,
                            SoundEvents.BUCKET_EMPTY_FISH, p),
                    p -> p.stacksTo(1).component(DataComponents.BUCKET_ENTITY_DATA,
                            CustomData.EMPTY));

    /** Everything this class registers. */
    public static List<DeferredItem<? extends Item>> all() {
        // Only these two items are listed; spawn eggs come from each creature.
        return List.of(OWL_PELLET, SEABUNNY_BUCKET);
    }

    /** Loads this class, so that its items are registered. */
    static void init() {}

    /**
     * The class holds only static items and is not meant to be created.
     */
    private CreatureItems() {}
}
