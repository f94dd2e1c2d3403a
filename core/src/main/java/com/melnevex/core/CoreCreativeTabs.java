/*
 * Builds the mod's creative-mode tabs as deferred registrations: one tab listing three core items,
 * then nine category tabs chained so each is placed after the one before it. Every tab goes into
 * the TABS register, which must be attached to the mod event bus before registration runs. The
 * tabs themselves are built only when the registry calls these suppliers.
 */
package com.melnevex.core;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Hard Hoof creative-mode tabs.
 *
 * <p>The {@code Materials} tab comes first; each category tab after it is placed after the one registered before
 * it.</p>
 */
@SuppressWarnings("null")
public final class CoreCreativeTabs {

    /**
     * Collects every tab below under the mod's namespace. Nothing is created until this register
     * is attached to the mod bus, as the entry point does at startup.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MelneVexCore.MOD_ID);

    /** The mod's {@code Materials} tab, the first of its tabs. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MATERIALS =
            TABS.register("melnevex", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup." + MelneVexCore.MOD_ID + ".materials"))
                    .icon(() -> CoreItems.IRON_GEAR.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Only these three items are added here, in this order. The category tabs
                        // set no display items of their own.
                        output.accept(CoreItems.IRON_PLATE);
                        output.accept(CoreItems.COPPER_WIRE);
                        output.accept(CoreItems.IRON_GEAR);
                    })
                    .build());

    /** The {@code melnevex} tab under the name the other mods use; the same tab as {@link #MATERIALS}. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MELNEVEX = MATERIALS;

    /**
     * Each category reads the holder declared just above it as its parent, so static
     * initialisation order matters. Moving a field above its parent would pass a null parent, and
     * category would fail when it calls getKey. The chain runs Materials, Blocks, Machines, and on
     * to Creatures.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BLOCKS =
            category("blocks", () -> Items.OAK_SAPLING.getDefaultInstance(), MATERIALS);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MACHINES =
            category("machines", () -> Items.FURNACE.getDefaultInstance(), BLOCKS);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> POWER =
            category("power", () -> Items.REDSTONE.getDefaultInstance(), MACHINES);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> COMPUTERS =
            category("computers", () -> Items.COMPARATOR.getDefaultInstance(), POWER);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> LOGISTICS =
            category("logistics", () -> Items.HOPPER.getDefaultInstance(), COMPUTERS);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TOOLS =
            category("tools", () -> Items.IRON_PICKAXE.getDefaultInstance(), LOGISTICS);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAGIC =
            category("magic", () -> Items.ENCHANTED_BOOK.getDefaultInstance(), TOOLS);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> REALITY =
            category("reality", () -> Items.ENDER_EYE.getDefaultInstance(), MAGIC);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATURES =
            category("creatures", () -> Items.PIG_SPAWN_EGG.getDefaultInstance(), REALITY);

    /**
     * Registers one category tab, placed after the given tab.
     */
    private static DeferredHolder<CreativeModeTab, CreativeModeTab> category(
            String name, Supplier<ItemStack> icon, DeferredHolder<CreativeModeTab, CreativeModeTab> parent) {
        // The title key is built from the name, so "power" gives "itemGroup.melnevex_core.power".
        // The parent's registry key is known before the parent tab is built, which lets the
        // placement be set inside this supplier.
        return TABS.register(name, () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup." + MelneVexCore.MOD_ID + "." + name))
                .icon(icon)
                .withTabsBefore(parent.getKey())
                .build());
    }

    private CoreCreativeTabs() {}
}
