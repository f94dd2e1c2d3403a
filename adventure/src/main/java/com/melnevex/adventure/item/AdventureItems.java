/*
 * Five standalone items are declared as deferred entries of one item register under the
 * melnevex_adventure namespace. register attaches that register to the mod event bus, which
 * creates the entries, and adds a listener that places the items in two core creative tabs. Until
 * register has run with the mod bus, the DeferredItem handles have nothing to resolve to.
 */
package com.melnevex.adventure.item;

import com.melnevex.adventure.species.waking.ChrysalisItem;
import com.melnevex.core.CoreCreativeTabs;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Standalone items of melnevex-adventure. */
public final class AdventureItems {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_adventure");

    /**
     * A single, epic-rarity item whose tooltip shows one lore line taken from a translation key.
     */
    public static final DeferredItem<Item> THE_SLUMBER_PARTY = ITEMS.registerSimpleItem(
            "the_slumber_party",
            () -> new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.melnevex_adventure.the_slumber_party.lore")))));

    /**
     * registerItem hands the configured properties to the ChrysalisItem constructor, so its stack
     * limit of 16 and rare rarity apply to that subclass.
     */
    public static final DeferredItem<ChrysalisItem> CHRYSALIS = ITEMS.registerItem(
            "chrysalis",
            ChrysalisItem::new,
            p -> p.stacksTo(16).rarity(Rarity.RARE));

    /**
     * No stack size is set, so the default from Item.Properties applies. The only extra is a lore
     * line, the same pattern used for the skin and silk below.
     */
    public static final DeferredItem<Item> SHED_ANTLER = ITEMS.registerSimpleItem(
            "shed_antler",
            () -> new Item.Properties().component(DataComponents.LORE,
                    new ItemLore(List.of(Component.translatable(
                            "item.melnevex_adventure.shed_antler.lore")))));

    public static final DeferredItem<Item> SHED_SKIN = ITEMS.registerSimpleItem(
            "shed_skin",
            () -> new Item.Properties().component(DataComponents.LORE,
                    new ItemLore(List.of(Component.translatable(
                            "item.melnevex_adventure.shed_skin.lore")))));

    public static final DeferredItem<Item> SILK = ITEMS.registerSimpleItem(
            "silk",
            () -> new Item.Properties().component(DataComponents.LORE,
                    new ItemLore(List.of(Component.translatable(
                            "item.melnevex_adventure.silk.lore")))));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(AdventureItems::creative);
    }

    /** Adds the items to the core creative tabs. */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The listener runs once per tab being built. Each check adds items only to its own tab,
        // so the tools tab gets two entries, the materials tab three, and every other tab none.
        if (event.getTabKey() == CoreCreativeTabs.TOOLS.getKey()) {
            event.accept(THE_SLUMBER_PARTY);
            event.accept(CHRYSALIS);
        }
        if (event.getTabKey() == CoreCreativeTabs.MATERIALS.getKey()) {
            event.accept(SHED_ANTLER);
            event.accept(SHED_SKIN);
            event.accept(SILK);
        }
    }

    private AdventureItems() {
    }
}
