package com.melnevex.magic.school.pestilence;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The materials of pestilence: the culture jar, the strain vials, the cultures and the mould
 * antibiotic.
 *
 * @see PestilenceConditions the school's conditions
 * @see Antibiotic the alchemic cures
 */
public final class PestilenceContent {

    /** The mod's block registry. */
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("melnevex_magic");

    /** The mod's item registry. */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("melnevex_magic");

    /** The mod's data-component registry — here, for the strain a vial carries. */
    public static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_magic");

    /**
     * The strain id a vial carries. Persisted and synced, because the client's inventory has to
     * know too.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> STRAIN =
        PestilenceContent.COMPONENTS.registerComponentType("strain", b -> b
            .persistent(Identifier.CODEC)
            .networkSynchronized(Identifier.STREAM_CODEC));

    /** A live culture. */
    public static final DeferredItem<Item> CULTURE =
        PestilenceContent.ITEMS.registerSimpleItem("culture",
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /** A mould culture. */
    public static final DeferredItem<Item> MOULD_CULTURE =
        PestilenceContent.ITEMS.registerSimpleItem("mould_culture",
            () -> new Item.Properties());

    /**
     * The mould antibiotic: drunk from the bottle, which is left behind as a glass bottle.
     */
    public static final DeferredItem<Item> MOULD_ANTIBIOTIC =
        PestilenceContent.ITEMS.registerSimpleItem("mould_antibiotic",
            () -> new Item.Properties()
                .stacksTo(16)
                .component(DataComponents.CONSUMABLE, Consumables.DEFAULT_DRINK)
                .usingConvertsTo(Items.GLASS_BOTTLE));

    /**
     * A glass vial holding one strain. The strain rides in a component, so vials of different
     * strains stack apart.
     */
    public static final DeferredItem<StrainVialItem> STRAIN_VIAL =
        PestilenceContent.ITEMS.registerItem("strain_vial", StrainVialItem::new, () -> new Item.Properties()
            .stacksTo(16)
            .rarity(Rarity.UNCOMMON));

    /** The culture jar: the school's practice block, glowing while it works. */
    public static final DeferredBlock<CultureJarBlock> CULTURE_JAR =
        PestilenceContent.BLOCKS.registerBlock("culture_jar", CultureJarBlock::new, () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_GREEN)
            .strength(1.2f)
            .sound(SoundType.GLASS)
            .noOcclusion()
            .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 5 : 0));

    /** The jar's item form. */
    public static final DeferredItem<BlockItem> CULTURE_JAR_ITEM =
        PestilenceContent.ITEMS.registerSimpleBlockItem(PestilenceContent.CULTURE_JAR);

    /**
     * Stocks the registries, adds the jar to the practice block entity, and files the materials
     * under the magic creative tab.
     *
     * @param modBus the mod bus
     */
    public static void register(final IEventBus modBus) {
        // Each deferred register must be bound to the mod bus, or its entries never reach the game
        // registries and every get() on them fails.
        PestilenceContent.BLOCKS.register(modBus);
        PestilenceContent.ITEMS.register(modBus);
        PestilenceContent.COMPONENTS.register(modBus);
        // The tab listener is called for every creative tab; creative() filters down to the magic
        // tab.
        modBus.addListener(PestilenceContent::creative);
        modBus.addListener(PestilenceContent::practiceEntity);
    }

    /**
     * A vial carrying one strain, ready for the inventory.
     *
     * @param strain the strain id the vial will carry
     * @return a fresh stack with its strain already set
     */
    public static ItemStack vial(final Identifier strain) {
        // The base item must carry the strain component, because vials with different strains only
        // stack apart when their components differ.
        final ItemStack stack = new ItemStack(PestilenceContent.STRAIN_VIAL.get());
        stack.set(PestilenceContent.STRAIN.get(), strain);
        return stack;
    }

    /**
     * The strain a stack is carrying, if it is a vial with one in it.
     *
     * @param stack whatever the cursor is holding
     * @return the strain id, or null for anything that is not a charged vial
     */
    public static @Nullable Identifier strainOf(final ItemStack stack) {
        // Returns null both for non-vial items and for a vial that has no strain component set.
        return stack.is(PestilenceContent.STRAIN_VIAL.get())
            ? stack.get(PestilenceContent.STRAIN.get()) : null;
    }

    private static void practiceEntity(final BlockEntityTypeAddBlocksEvent event) {
        // Attaches the jar to the shared practice block entity type. Without it, the type would
        // not accept the jar and the jar would get no entity or ticker.
        event.modify(ElementsContent.PRACTICE_ENTITY.get(), PestilenceContent.CULTURE_JAR.get());
    }

    private static void creative(final BuildCreativeModeTabContentsEvent event) {
        // Compared by reference. This works because the tab key and the event key are the same
        // registry key instance.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) {
            return;
        }
        // The accept order here sets the order the items appear in the tab.
        event.accept(PestilenceContent.CULTURE_JAR_ITEM.get());
        event.accept(PestilenceContent.CULTURE.get());
        event.accept(PestilenceContent.STRAIN_VIAL.get());
        event.accept(PestilenceContent.MOULD_CULTURE.get());
        event.accept(PestilenceContent.MOULD_ANTIBIOTIC.get());
    }

    private PestilenceContent() {}
}
