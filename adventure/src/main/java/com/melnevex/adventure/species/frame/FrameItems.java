package com.melnevex.adventure.species.frame;

import com.melnevex.core.CoreCreativeTabs;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Construct's loose parts: six fittable parts and the kit that services
 * them.
 */
public final class FrameItems {

    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_adventure");

    /** Six parts, in the order a frame is meant to be read: core, casing, arm. */
    public static final Map<FramePart, DeferredItem<FramePartItem>> PARTS = new EnumMap<>(FramePart.class);

    public static final DeferredItem<MaintenanceKitItem> MAINTENANCE_KIT;

    static {
        // Values come in declaration order, so the map and the Tools tab list parts in enum order.
        for (FramePart part : FramePart.values()) {
            PARTS.put(part, ITEMS.registerItem(part.id(), p -> new FramePartItem(part, p)));
        }
        // Kits stack only to 16.
        MAINTENANCE_KIT = ITEMS.registerItem("maintenance_kit", MaintenanceKitItem::new, p -> p.stacksTo(16));
    }

    static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(FrameItems::creative);
    }

    /** Lists the parts and the kit on the Tools tab only. */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // A key compared by reference relies on tab keys being interned.
        if (event.getTabKey() != CoreCreativeTabs.TOOLS.getKey()) {
            return;
        }
        PARTS.values().forEach(item -> event.accept(item.get()));
        event.accept(MAINTENANCE_KIT.get());
    }

    private FrameItems() {}
}
