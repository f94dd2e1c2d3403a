/*
 * Registers the wind vane item by hand through RegisterEvent instead of a deferred register, and
 * keeps the created item in a static field that item() returns. Its creative tab listener runs at
 * the lowest priority, so in both tool tabs the vane is added after the four instruments that
 * EnvironmentContent adds at normal priority.
 */
package com.melnevex.environment;

import com.melnevex.core.CoreCreativeTabs;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/** The wind vane item, registered directly on the item registry event and added to the tool
    tabs after the other entries. */
@EventBusSubscriber(modid = MelneVexEnvironment.MOD_ID)
public final class WindVane {

    public static final Identifier ID = Identifier.fromNamespaceAndPath(MelneVexEnvironment.MOD_ID,
            Instrument.WIND_VANE.id());

    /**
     * Stays null until the item registry event runs the supplier below.
     */
    private static @Nullable InstrumentItem item;

    private WindVane() {}

    /** The registered item; fails if called before registration. */
    public static InstrumentItem item() {
        return Objects.requireNonNull(item, "the wind vane is not registered yet");
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // The supplier both creates and stores the item; its properties need the registry key set
        // explicitly because nothing else sets it on this path.
        event.register(Registries.ITEM, ID,
                () -> item = new InstrumentItem(Instrument.WIND_VANE,
                        new Item.Properties().setId(ResourceKey.create(Registries.ITEM, ID)).stacksTo(1)));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES
                || event.getTabKey() == CoreCreativeTabs.TOOLS.getKey()) {
            event.accept(item());
        }
    }
}
