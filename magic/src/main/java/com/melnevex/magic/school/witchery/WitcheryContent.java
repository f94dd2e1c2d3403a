/*
 * Declares the Witchery school's blocks, items, block entity types and item data components
 * through four deferred registers, and hooks them up to the mod event bus. Nothing is registered
 * until register(modBus) runs. It attaches the registers and two listeners: one fills the magic
 * creative tab, and the other adds the drying rack to the practice block entity type owned by
 * ElementsContent. Block items and block entity types look up their blocks only inside suppliers,
 * so each get() runs when the registries fire, not at class load. All drinkable brews share the
 * item properties built by drink.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Witchery school's content: blocks, items, block entities and data
 * components. The drying rack is registered into the shared practice
 * entity type.
 */
public final class WitcheryContent {

    /**
     * All four registers use the same namespace, so every id below becomes melnevex_magic:<id>.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_magic");
    /**
     * Both components below are persistent, meaning they are saved with the stack through their
     * codec, and network synchronised, meaning they are sent to clients through their stream
     * codec.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_magic");

    /** Taglock/keepsake token. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Token>> TOKEN =
            COMPONENTS.registerComponentType("token", b ->
                    b.persistent(Token.CODEC).networkSynchronized(Token.STREAM_CODEC));

    /** A poppet's binding. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Poppets.Binding>> POPPET =
            COMPONENTS.registerComponentType("poppet", b ->
                    b.persistent(Poppets.Binding.CODEC).networkSynchronized(Poppets.Binding.STREAM_CODEC));

    /**
     * requiresCorrectToolForDrops makes the kettle drop nothing unless it is mined with the proper
     * tool. noOcclusion keeps neighbouring faces rendered around its non-full shape.
     */
    public static final DeferredBlock<KettleBlock> KETTLE = BLOCKS.registerBlock("kettle", KettleBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .requiresCorrectToolForDrops()
                    .strength(2.0F)
                    .noOcclusion()
                    .sound(SoundType.METAL));

    /**
     * The light function reads PracticeBlock.LIT, so every DryingRackBlock state must carry that
     * property or getValue throws. A lit rack gives light level 2 and an unlit one gives 0.
     */
    public static final DeferredBlock<DryingRackBlock> DRYING_RACK = BLOCKS.registerBlock("drying_rack", DryingRackBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(1.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .ignitedByLava()
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 2 : 0));

    /**
     * PushReaction.DESTROY makes a piston break the bottle instead of moving it.
     */
    public static final DeferredBlock<WitchBottleBlock> WITCH_BOTTLE =
            BLOCKS.registerBlock("witch_bottle", WitchBottleBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.NONE)
                            .strength(0.5F)
                            .sound(SoundType.GLASS)
                            .noOcclusion()
                            .pushReaction(PushReaction.DESTROY));

    /**
     * Each simple block item takes the same id as its block.
     */
    public static final DeferredItem<BlockItem> DRYING_RACK_ITEM = ITEMS.registerSimpleBlockItem(DRYING_RACK);
    public static final DeferredItem<BlockItem> WITCH_BOTTLE_ITEM = ITEMS.registerSimpleBlockItem(WITCH_BOTTLE);

    /**
     * KETTLE.get() is called only inside the supplier, which runs after blocks are registered,
     * because NeoForge fires block registration before block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KettleBlockEntity>> KETTLE_ENTITY =
            BLOCK_ENTITIES.register("kettle", () -> new BlockEntityType<>(
                    KettleBlockEntity::new, KETTLE.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WitchBottleBlockEntity>> WITCH_BOTTLE_ENTITY =
            BLOCK_ENTITIES.register("witch_bottle", () -> new BlockEntityType<>(
                    WitchBottleBlockEntity::new, WITCH_BOTTLE.get()));

    /**
     * Plain items with default properties, which stack to 64.
     */
    public static final DeferredItem<Item> DRIED_HERBS =
            ITEMS.registerSimpleItem("dried_herbs");

    public static final DeferredItem<Item> BITTERBARK =
            ITEMS.registerSimpleItem("bitterbark");

    /**
     * The six drinks come from drink(), so each stacks to 16, uses the default drink animation and
     * leaves a glass bottle.
     */
    public static final DeferredItem<BrewItem> SETTLING_TEA =
            drink("settling_tea", Brews.Brew.SETTLING_TEA);
    public static final DeferredItem<BrewItem> HEARTH_DRAUGHT =
            drink("hearth_draught", Brews.Brew.HEARTH_DRAUGHT);
    public static final DeferredItem<BrewItem> UNHEXING_DRAUGHT =
            drink("unhexing_draught", Brews.Brew.UNHEXING_DRAUGHT);
    public static final DeferredItem<BrewItem> BITTERBARK_TONIC =
            drink("bitterbark_tonic", Brews.Brew.BITTERBARK_TONIC);
    public static final DeferredItem<BrewItem> MOONSIGHT =
            drink("moonsight", Brews.Brew.MOONSIGHT);
    public static final DeferredItem<BrewItem> MURKY_BREW =
            drink("murky_brew", Brews.Brew.MURKY);

    /**
     * Built directly rather than through drink(): it takes 1.2 seconds with the brush animation
     * and the honeycomb wax sound, shows no consume particles and leaves no container behind.
     */
    public static final DeferredItem<BrewItem> WOUND_SALVE = ITEMS.registerItem("wound_salve",
            p -> new BrewItem(p, Brews.Brew.WOUND_SALVE),
            () -> new Item.Properties()
                    .stacksTo(16)
                    .component(DataComponents.CONSUMABLE, Consumable.builder()
                            .consumeSeconds(1.2F)
                            .animation(ItemUseAnimation.BRUSH)
                            .sound(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.HONEYCOMB_WAX_ON))
                            .hasConsumeParticles(false)
                            .build()));

    /** Taglock kit with 16 uses. */
    public static final DeferredItem<TaglockKitItem> TAGLOCK_KIT = ITEMS.registerItem("taglock_kit",
            TaglockKitItem::new,
            () -> new Item.Properties().durability(16));

    /**
     * Taglock and keepsake share TokenItem and differ only in its boolean flag and in stack size,
     * 1 against 16.
     */
    public static final DeferredItem<TokenItem> TAGLOCK = ITEMS.registerItem("taglock",
            p -> new TokenItem(p, false),
            () -> new Item.Properties().stacksTo(1));

    public static final DeferredItem<TokenItem> KEEPSAKE = ITEMS.registerItem("keepsake",
            p -> new TokenItem(p, true),
            () -> new Item.Properties().stacksTo(16));

    /**
     * The poppet stacks to 1 and shows uncommon rarity.
     */
    public static final DeferredItem<PoppetItem> PROTECTION_POPPET = ITEMS.registerItem("protection_poppet",
            PoppetItem::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * The lambda captures brew, so each call yields a BrewItem bound to its own Brews.Brew.
     * usingConvertsTo gives a glass bottle back once the drink is finished.
     */
    private static DeferredItem<BrewItem> drink(String id, Brews.Brew brew) {
        return ITEMS.registerItem(id,
                p -> new BrewItem(p, brew),
                () -> new Item.Properties()
                        .stacksTo(16)
                        .component(DataComponents.CONSUMABLE, Consumables.defaultDrink().build())
                        .usingConvertsTo(Items.GLASS_BOTTLE));
    }

    /**
     * Hands each register to the mod bus and subscribes the two event listeners below.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(WitcheryContent::creative);
        modBus.addListener(WitcheryContent::practiceEntity);
    }

    /** Adds the drying rack to the shared practice entity type. */
    private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
        // modify adds the drying rack to the shared type's valid blocks. Without it, the type
        // would not accept a block entity at a rack's position.
        event.modify(ElementsContent.PRACTICE_ENTITY.get(), DRYING_RACK.get());
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // This compares keys by reference, which works because ResourceKeys are interned. Every
        // other tab returns at once.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) return;
        event.accept(DRYING_RACK_ITEM.get());
        event.accept(DRIED_HERBS.get());
        event.accept(BITTERBARK.get());
        // Entries appear in accept order, so receipt results fall between bitterbark and the murky
        // brew, in the order Receipts.all() returns them.
        for (Receipts.Receipt r : Receipts.all()) event.accept(r.result().get());
        event.accept(MURKY_BREW.get());
        event.accept(TAGLOCK_KIT.get());
        event.accept(KEEPSAKE.get());
        event.accept(PROTECTION_POPPET.get());
        event.accept(WITCH_BOTTLE_ITEM.get());
    }

    /**
     * Holds only static registrations and is never instantiated.
     */
    private WitcheryContent() {}
}
