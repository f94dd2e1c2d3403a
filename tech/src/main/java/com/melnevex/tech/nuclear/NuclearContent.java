/*
 * Declares every nuclear block, item, block entity type, menu type and data component as deferred
 * holders in static fields. The mod constructor then attaches each register to the mod event bus
 * so the holders resolve during registration. It also wires the capability and creative-tab
 * handlers on the mod bus, and puts radiation ticking, shielding-cache clearing and radiation
 * reset on the game bus. A holder's get() is only valid once registration has run, which is why
 * the block entity and menu factories sit inside suppliers.
 */
package com.melnevex.tech.nuclear;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the nuclear content: graphite, fuel channels, control rods, the pile
 * controller, uranium slugs and the Geiger counter, plus their block entities, the
 * controller menu, the slug data components, capabilities and creative-tab entries.
 */
@Mod("melnevex_tech")
public final class NuclearContent {

    /**
     * All five registers share the mod id, so every entry lands under that namespace, e.g.
     * fuel_channel becomes melnevex_tech:fuel_channel.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");
    /** Data components carried by the nuclear items. */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /** Burn fraction carried on a slug: 0 fresh ... 1 spent. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Double>> BURNUP =
            COMPONENTS.registerComponentType("burnup", b -> b
                    .persistent(Codec.doubleRange(0.0, 1.0))
                    .networkSynchronized(ByteBufCodecs.DOUBLE));

    /** Discharge stamp carried on a slug, as a long. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> DISCHARGED =
            COMPONENTS.registerComponentType("discharged", b -> b
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG));

    /**
     * registerSimpleItem builds a plain item with default properties under the given id; GRAPHITE
     * is the loose item, distinct from the graphite_block block item.
     */
    public static final DeferredItem<Item> GRAPHITE = ITEMS.registerSimpleItem("graphite");

    public static final DeferredItem<Item> ACTIVATED_GRAPHITE = ITEMS.registerSimpleItem("activated_graphite");

    /** The moderator block. */
    public static final DeferredBlock<GraphiteBlock> GRAPHITE_BLOCK = BLOCKS.registerBlock(
            "graphite_block", GraphiteBlock::new, NuclearContent::graphite);

    /**
     * registerSimpleBlockItem reuses the block's own id, so this item is also named graphite_block
     * and places GRAPHITE_BLOCK.
     */
    public static final DeferredItem<BlockItem> GRAPHITE_BLOCK_ITEM = ITEMS.registerSimpleBlockItem(GRAPHITE_BLOCK);

    /** Fuel channel block, with the same properties as the graphite block. */
    public static final DeferredBlock<FuelChannelBlock> FUEL_CHANNEL = BLOCKS.registerBlock(
            "fuel_channel", FuelChannelBlock::new, NuclearContent::graphite);

    public static final DeferredItem<BlockItem> FUEL_CHANNEL_ITEM = ITEMS.registerSimpleBlockItem(FUEL_CHANNEL);

    /**
     * strength takes destroy time then blast resistance, so rods break slower than graphite (3.0
     * vs 2.0) but resist explosions equally (6.0); requiresCorrectToolForDrops means breaking one
     * without a suitable tool drops nothing.
     */
    public static final DeferredBlock<ControlRodBlock> CONTROL_ROD = BLOCKS.registerBlock(
            "control_rod", ControlRodBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(3.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL));

    public static final DeferredItem<BlockItem> CONTROL_ROD_ITEM = ITEMS.registerSimpleBlockItem(CONTROL_ROD);

    /**
     * The pile controller; glows brighter while lit.
     */
    public static final DeferredBlock<PileControllerBlock> PILE_CONTROLLER = BLOCKS.registerBlock(
            "pile_controller", PileControllerBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                    .strength(4.0f, 8.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 9 : 2));

    /**
     * This overload takes an operator on the item properties, used here to give the controller's
     * item UNCOMMON rarity.
     */
    public static final DeferredItem<BlockItem> PILE_CONTROLLER_ITEM = ITEMS.registerSimpleBlockItem(
            PILE_CONTROLLER, p -> p.rarity(Rarity.UNCOMMON));

    /**
     * Slugs stack to 16, and since stack merging compares components, slugs with different BURNUP
     * values do not merge.
     */
    public static final DeferredItem<UraniumSlugItem> URANIUM_SLUG = ITEMS.registerItem(
            "uranium_slug", UraniumSlugItem::new, () -> new Item.Properties().stacksTo(16));

    public static final DeferredItem<SpentSlugItem> SPENT_SLUG = ITEMS.registerItem(
            "spent_uranium_slug", SpentSlugItem::new,
            () -> new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    /** Hold it for the clicks and the readout. */
    public static final DeferredItem<GeigerCounterItem> GEIGER_COUNTER = ITEMS.registerItem(
            "geiger_counter", GeigerCounterItem::new,
            () -> new Item.Properties().stacksTo(1));

    /**
     * The factory and its valid block are inside a supplier so FUEL_CHANNEL.get() runs only when
     * block entity types register, after the block holder is bound; calling it at class load would
     * fail.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FuelChannelBlockEntity>> CHANNEL_ENTITY =
            BLOCK_ENTITIES.register("fuel_channel", () -> new BlockEntityType<>(
                    FuelChannelBlockEntity::new, FUEL_CHANNEL.get()));

    /**
     * The type lists only PILE_CONTROLLER as a valid block, so this entity belongs to controller
     * blocks alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PileControllerBlockEntity>> CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("pile_controller", () -> new BlockEntityType<>(
                    PileControllerBlockEntity::new, PILE_CONTROLLER.get()));

    /** The controller's menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<PileMenu>> PILE_MENU =
            MENUS.register("pile_controller", () -> IMenuTypeExtension.create(PileMenu::new));

    /**
     * Shared by the graphite block and the fuel channel, so any change here alters both: 2.0
     * destroy time, 6.0 blast resistance, deepslate sounds, and a tool requirement for drops.
     */
    private static BlockBehaviour.Properties graphite() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE);
    }

    /**
     * NeoForge hands the mod event bus to this constructor; registers must be attached here,
     * before the registration events fire.
     */
    public NuclearContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        // COMPONENTS holds BURNUP and DISCHARGED; if it were not attached, those holders would
        // stay unbound.
        COMPONENTS.register(bus);
        // The game rules from ReactorAccidents are registered on the same mod bus as the content
        // registers.
        ReactorAccidents.GAME_RULES.register(bus);
        // Both handlers listen for mod-bus events; each method reference is matched to its event
        // by its parameter type.
        bus.addListener(NuclearContent::capabilities);
        bus.addListener(NuclearContent::creative);
        // Radiation ticks with each level.
        NeoForge.EVENT_BUS.addListener(Radiation::onLevelTick);
        // Tags changed: cached shielding values are dropped.
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent e) -> Shielding.clearCache());
        // Radiation state must not outlive the server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> Radiation.clear());
        // NuclearGameTests receives the mod bus so it can hook its own listeners.
        NuclearGameTests.install(bus);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The item handler is looked up per side, so the channel's block entity decides what each
        // face exposes.
        event.registerBlockEntity(Capabilities.Item.BLOCK, CHANNEL_ENTITY.get(),
                (blockEntity, side) -> blockEntity.items(side));
        // The controller's electric node is also resolved per side, through powerTerminal.
        event.registerBlockEntity(ElectricityCapabilities.NODE, CONTROLLER_ENTITY.get(),
                (blockEntity, side) -> blockEntity.powerTerminal(side));
        // The controller is also a bus device, found by capability on any side.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, CONTROLLER_ENTITY.get(),
                (blockEntity, side) -> blockEntity);
    }

    /**
     * The accept order below is the order shown in the tab: the graphite item, the blocks, both
     * slugs, activated graphite, then the counter.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // This listener fires for every creative tab; any tab other than POWER returns with
        // nothing added.
        if (event.getTabKey() != CoreCreativeTabs.POWER.getKey()) {
            return;
        }
        event.accept(GRAPHITE);
        event.accept(GRAPHITE_BLOCK_ITEM);
        event.accept(FUEL_CHANNEL_ITEM);
        event.accept(CONTROL_ROD_ITEM);
        event.accept(PILE_CONTROLLER_ITEM);
        event.accept(URANIUM_SLUG);
        event.accept(SPENT_SLUG);
        event.accept(ACTIVATED_GRAPHITE);
        event.accept(GEIGER_COUNTER);
    }
}
