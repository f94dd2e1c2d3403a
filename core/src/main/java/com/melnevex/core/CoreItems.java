/*
 * Registers three simple crafting parts through a deferred item register in the core namespace. On
 * the creative-tab build event it adds them to the vanilla ingredients tab as well. ITEMS must be
 * attached to the mod event bus before registration runs, or the DeferredItem holders never
 * resolve.
 */
package com.melnevex.core;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The core's base crafting parts: iron plate, copper wire and iron gear.
 *
 * <p>They fill the {@link CoreCreativeTabs#MATERIALS} tab and also show among the vanilla
 * ingredients.</p>
 */
public final class CoreItems {

    /** Wired to the mod bus by {@link MelneVexCore} before the tabs resolve their icons. */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MelneVexCore.MOD_ID);

    /**
     * registerSimpleItem makes a plain Item with default properties under the given path in the
     * core namespace.
     */
    public static final DeferredItem<Item> IRON_PLATE = ITEMS.registerSimpleItem("iron_plate");
    public static final DeferredItem<Item> COPPER_WIRE = ITEMS.registerSimpleItem("copper_wire");
    public static final DeferredItem<Item> IRON_GEAR = ITEMS.registerSimpleItem("iron_gear");

    /** Adds the parts to the vanilla ingredients tab, in the same order as the mod's own tab. */
    public static void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for each tab being built, and every other tab is left unchanged.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(IRON_PLATE);
            event.accept(COPPER_WIRE);
            event.accept(IRON_GEAR);
        }
    }

    private CoreItems() {}
}
