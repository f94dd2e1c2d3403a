/*
 * Registers on the mod event bus the tier-one computer items, three item data components and the
 * chassis parts menu, then lists the items in the Melnevex creative tab. The static
 * DeferredRegister fields collect the entries declared below them, but nothing reaches the game
 * until the constructor attaches the registers to the bus. Chassis and parts come from factory
 * methods of ChassisItem and PartItem with fixed figures, while the MAKER, HW_ID and PARTS
 * components carry per-stack data; MAKER is set by Maker.stamp.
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

/**
 * Tier 1 of the computer line: the modular chassis, its parts, their data components
 * and the menu for fitting parts into a chassis.
 */
@Mod("melnevex_tech")
public final class PartsContent {

    /**
     * All three registers share the melnevex_tech namespace, so entries get ids such as
     * melnevex_tech:transistor_cpu.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");
    /**
     * Holds CHASSIS_MENU; its factory, ChassisPartsMenu::new, resolves to the constructor that
     * reads the hand from a network buffer.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /** "Who made this": the company stamped on the stack (see {@link Maker}). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Maker>> MAKER =
            COMPONENTS.registerComponentType("maker",
                    b -> b.persistent(Maker.CODEC).networkSynchronized(Maker.STREAM_CODEC));

    /** A network card's hardware id (see {@link PartItem#ensureHwId}). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> HW_ID =
            COMPONENTS.registerComponentType("hw_id",
                    b -> b.persistent(Codec.STRING)
                            .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** The chassis sockets, as one {@link ItemContainerContents}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> PARTS =
            COMPONENTS.registerComponentType("chassis_parts",
                    b -> b.persistent(ItemContainerContents.CODEC)
                            .networkSynchronized(ItemContainerContents.STREAM_CODEC));

    // --- The empty chassis: bare, until a part is inserted into a slot ---
    public static final DeferredItem<ChassisItem> TRANSISTOR_CHASSIS = ITEMS.registerItem(
            "transistor_chassis",
            p -> ChassisItem.modular(p, 2, 1_000),
            () -> new Item.Properties().stacksTo(1));

    // --- The parts ---
    public static final DeferredItem<PartItem> TRANSISTOR_CPU = ITEMS.registerItem(
            "transistor_cpu",
            p -> PartItem.cpu(p, 2_000_000, 2_000, 4_000),
            Item.Properties::new);

    /**
     * 32 * 1024 evaluates to 32,768; the 128K and 256K modules below pass 131,072 and 262,144.
     */
    public static final DeferredItem<PartItem> CORE_MEMORY_32K = ITEMS.registerItem(
            "core_memory_32k",
            p -> PartItem.ram(p, 32 * 1024, 500),
            Item.Properties::new);

    public static final DeferredItem<PartItem> CORE_MEMORY_128K = ITEMS.registerItem(
            "core_memory_128k",
            p -> PartItem.ram(p, 128 * 1024, 1_000),
            Item.Properties::new);

    /**
     * Takes a larger first figure than TRANSISTOR_CPU (5,000,000 against 2,000,000) and half of
     * each of its other two.
     */
    public static final DeferredItem<PartItem> CHIPSET_CPU = ITEMS.registerItem(
            "chipset_cpu",
            p -> PartItem.cpu(p, 5_000_000, 1_000, 2_000),
            Item.Properties::new);

    public static final DeferredItem<PartItem> MEMORY_MODULE_256K = ITEMS.registerItem(
            "memory_module_256k",
            p -> PartItem.ram(p, 256 * 1024, 500),
            Item.Properties::new);

    /**
     * No hardware id is set at registration; Maker.stamp calls PartItem.ensureHwId when a card is
     * stamped.
     */
    public static final DeferredItem<PartItem> NETWORK_CARD = ITEMS.registerItem(
            "network_card",
            p -> PartItem.nic(p, 500),
            Item.Properties::new);

    // --- The chassis sockets, as a menu, persisted straight into the chassis's parts component. ---
    public static final DeferredHolder<MenuType<?>, MenuType<ChassisPartsMenu>> CHASSIS_MENU =
            MENUS.register("chassis_parts", () -> IMenuTypeExtension.create(ChassisPartsMenu::new));

    public PartsContent(IEventBus modEvents) {
        ITEMS.register(modEvents);
        COMPONENTS.register(modEvents);
        MENUS.register(modEvents);
        modEvents.addListener(PartsContent::creative);
    }

    // Crafted items join the Melnevex creative tab.
    private static void creative(BuildCreativeModeTabContentsEvent e) {
        // Every other tab is skipped, so the items appear only in the Melnevex tab, in the order
        // accepted below.
        if (e.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        e.accept(TRANSISTOR_CHASSIS);
        e.accept(TRANSISTOR_CPU);
        e.accept(CORE_MEMORY_32K);
        e.accept(CORE_MEMORY_128K);
        e.accept(CHIPSET_CPU);
        e.accept(MEMORY_MODULE_256K);
        e.accept(NETWORK_CARD);
    }
}
