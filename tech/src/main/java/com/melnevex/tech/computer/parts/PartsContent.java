/*
 * Creates registry entries and registers them with the mod event bus. The static fields fill three
 * deferred registers when the class loads, before the constructor runs, so all entries are queued
 * by the time the constructor hands each register to the mod bus; NeoForge then registers them
 * during its registry events. The constructor also adds a listener that puts the seven items into
 * the computers creative tab.
 */
package com.melnevex.tech.computer.parts;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.rack.ChassisItem;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the computer parts, their data components and the chassis parts menu. */
@Mod("melnevex_tech")
public final class PartsContent {

    /**
     * Registers are attached to the bus only in the constructor; an entry added to one after
     * registration has fired would never be registered.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /** Who made the part. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Maker>> MAKER =
            COMPONENTS.registerComponentType(
                    "maker",
                    b -> b.persistent(Maker.CODEC).networkSynchronized(Maker.STREAM_CODEC));

    /** A hardware id. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> HW_ID =
            COMPONENTS.registerComponentType(
                    "hw_id",
                    b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * Stores a list of item stacks on a stack with the game's own container-contents codecs, so it
     * is saved and synced like the other components.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>>
            PARTS = COMPONENTS.registerComponentType(
                    "chassis_parts",
                    b -> b.persistent(ItemContainerContents.CODEC)
                            .networkSynchronized(ItemContainerContents.STREAM_CODEC));

    /**
     * Only the chassis is limited to one per stack; every part below keeps the default stack size
     * from a plain Item.Properties.
     */
    public static final DeferredItem<ChassisItem> TRANSISTOR_CHASSIS = ITEMS.registerItem(
            "transistor_chassis",
            p -> ChassisItem.modular(p, 2, 1000L),
            () -> new Item.Properties().stacksTo(1));

    public static final DeferredItem<PartItem> TRANSISTOR_CPU = ITEMS.registerItem(
            "transistor_cpu",
            p -> PartItem.cpu(p, 2_000_000, 2_000L, 4_000L),
            Item.Properties::new);

    /**
     * 32 * 1024 = 32768, the 32K in the item's name; the 128K and 256K modules scale the same way.
     */
    public static final DeferredItem<PartItem> CORE_MEMORY_32K = ITEMS.registerItem(
            "core_memory_32k",
            p -> PartItem.ram(p, 32 * 1024, 500L),
            Item.Properties::new);

    public static final DeferredItem<PartItem> CORE_MEMORY_128K = ITEMS.registerItem(
            "core_memory_128k",
            p -> PartItem.ram(p, 128 * 1024, 1_000L),
            Item.Properties::new);

    public static final DeferredItem<PartItem> CHIPSET_CPU = ITEMS.registerItem(
            "chipset_cpu",
            p -> PartItem.cpu(p, 5_000_000, 1_000L, 2_000L),
            Item.Properties::new);

    public static final DeferredItem<PartItem> MEMORY_MODULE_256K = ITEMS.registerItem(
            "memory_module_256k",
            p -> PartItem.ram(p, 256 * 1024, 500L),
            Item.Properties::new);

    public static final DeferredItem<PartItem> NETWORK_CARD = ITEMS.registerItem(
            "network_card",
            p -> PartItem.nic(p, 500L),
            Item.Properties::new);

    /**
     * IMenuTypeExtension.create builds a menu type whose client factory also receives the buffer
     * the server sends when opening it, so ChassisPartsMenu::new must accept that buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ChassisPartsMenu>> CHASSIS_MENU =
            MENUS.register("chassis_parts", () -> IMenuTypeExtension.create(ChassisPartsMenu::new));

    public PartsContent(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        MENUS.register(modBus);
        // Creative tab contents are built by an event on the mod bus, so the listener is added
        // here next to the registers.
        modBus.addListener(PartsContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab returns here at once, so the items appear only in the computers tab.
        if (event.getTabKey() != CoreCreativeTabs.COMPUTERS.getKey()) return;
        // Items are added in this order, and the tab lists them in the same order.
        event.accept(TRANSISTOR_CHASSIS);
        event.accept(TRANSISTOR_CPU);
        event.accept(CORE_MEMORY_32K);
        event.accept(CORE_MEMORY_128K);
        event.accept(CHIPSET_CPU);
        event.accept(MEMORY_MODULE_256K);
        event.accept(NETWORK_CARD);
    }
}
