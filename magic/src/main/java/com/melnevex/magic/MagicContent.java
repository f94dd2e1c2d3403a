/*
 * Declares the addon's blocks, items, menu type and item data components through four deferred
 * registers, all in the melnevex_magic namespace. Entries become usable only after register
 * attaches those registers to the mod event bus and the registry events fire, so every get on a
 * holder, including those in exampleScroll, depends on that. The same register method also hooks
 * creative, which fills the magic creative tab with the desk, the wand and one pre-written scroll
 * per bundled example.
 */
package com.melnevex.magic;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.desk.RuneDeskBlock;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.item.SpellItems;
import com.melnevex.magic.item.WandNotches;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The magic addon's own registry surface: the Tuft's Wand, spell scrolls, the rune desk
 * and their data components, all under {@code melnevex_magic}.
 */
public final class MagicContent {
    /**
     * Deferred registers collect entries as the static fields below initialise, and commit them
     * only once register attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(MelneVexMagic.MOD_ID);
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MelneVexMagic.MOD_ID);
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MelneVexMagic.MOD_ID);
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, MelneVexMagic.MOD_ID);

    /** The data component a spell's authored form is stored in. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Spell>> SPELL =
            COMPONENTS.registerComponentType("spell", b -> b
                    .persistent(Spell.CODEC)
                    .networkSynchronized(Spell.STREAM_CODEC));

    /** The notches a wand carries. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<WandNotches>> NOTCHES =
            COMPONENTS.registerComponentType("notches", b -> b
                    .persistent(WandNotches.CODEC)
                    .networkSynchronized(WandNotches.STREAM_CODEC));

    /** Tuft's Wand: a single, uncommon item. */
    public static final DeferredItem<SpellItems.Wand> TUFT_WAND = ITEMS.registerItem("tuft_wand",
            SpellItems.Wand::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /** The spell scroll template; stacks to 16. */
    public static final DeferredItem<SpellItems.Scroll> SPELL_SCROLL = ITEMS.registerItem("spell_scroll",
            SpellItems.Scroll::new,
            () -> new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    /** The rune desk: a wooden block that gives off a little light. */
    public static final DeferredBlock<RuneDeskBlock> RUNE_DESK = BLOCKS.registerBlock("rune_desk",
            RuneDeskBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .lightLevel(s -> 5));
    /**
     * The desk's item form, made by the register's block-item helper with default item properties;
     * this is what the creative tab lists for the desk.
     */
    public static final DeferredItem<BlockItem> RUNE_DESK_ITEM =
            ITEMS.registerSimpleBlockItem(RUNE_DESK);

    /**
     * The factory receives the extra data buffer sent to the client but ignores it, so the desk
     * menu is built from only the container id and the player inventory.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RuneDeskMenu>> RUNE_DESK_MENU =
            MENUS.register("rune_desk",
                    () -> IMenuTypeExtension.create(
                            (id, inv, buf) -> new RuneDeskMenu(id, inv)));

    /** A scroll already written with one of the bundled example spells. */
    public static ItemStack exampleScroll(SpellExamples.Example example) {
        // SPELL_SCROLL.get() and SPELL.get() resolve registry entries, so this must run after
        // registration, as it does from the creative tab event.
        ItemStack stack = new ItemStack(SPELL_SCROLL.get());
        // The spell goes into the persistent, network-synchronised component, so it is saved with
        // the stack and sent to clients.
        stack.set(SPELL.get(), example.spell());
        // A translatable name is resolved on each client, so the scroll's title follows the
        // player's language instead of being a fixed string.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable(example.langKey()));
        return stack;
    }

    /**
     * Call once with the mod's own event bus; a register left unattached here never gets its
     * entries registered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        MENUS.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(MagicContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The event fires for every creative tab; only the magic tab gets this addon's entries.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) {
            return;
        }
        event.accept(RUNE_DESK_ITEM.get());
        event.accept(TUFT_WAND.get());
        // One written scroll per example, in the order SpellExamples.all() returns them, after the
        // desk and the wand.
        for (SpellExamples.Example e : SpellExamples.all()) {
            event.accept(exampleScroll(e));
        }
    }

    private MagicContent() {
    }
}
