/*
 * Registers the electronics content under the melnevex_tech namespace: blocks, their items,
 * crafting parts, data components, an attachment, block entities and menus. Each entry sits in a
 * deferred register. The constructor hooks every register to the mod event bus, which is what
 * makes the entries exist. The constructor also adds two listeners: one exposes the lab and frame
 * block entities through the power, control and device capabilities, and the other fills the
 * computers creative tab. The block-entity and menu suppliers call get() on the blocks and menu
 * constructors only when the registry resolves them, so the blocks are in place by then.
 */
package com.melnevex.tech.electronics;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.control.ControlCapabilities;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The mod entry point; everything is registered under the namespace melnevex_tech.
 */
@Mod("melnevex_tech")
public final class ElectronicsContent {
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE,
                    "melnevex_tech");
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_tech");

    /**
     * Per-holder string that defaults to empty and is saved under the field "gates". copyOnDeath
     * carries it over to the respawned player.
     */
    public static final Supplier<AttachmentType<String>> GATE_LIBRARY =
            ATTACHMENTS.register("gate_library", () -> AttachmentType
                    .builder(() -> "")
                    .serialize(Codec.STRING.fieldOf("gates"))
                    .copyOnDeath()
                    .build());

    /**
     * The furnace-style LIT state lights the block to level 6 while it is working and to 0
     * otherwise.
     */
    public static final DeferredBlock<SmallElectronicsLabBlock> SMALL_ELECTRONICS_LAB =
            BLOCKS.registerBlock("small_electronics_lab", SmallElectronicsLabBlock::new,
                    () -> BlockBehaviour.Properties.of().strength(3.5f)
                            .requiresCorrectToolForDrops().sound(SoundType.METAL)
                            .lightLevel(s -> s.getValue(SmallElectronicsLabBlock.LIT) ? 6 : 0));
    /**
     * Registers a plain block item under the same id, so the lab can be held and placed.
     */
    public static final DeferredItem<BlockItem> SMALL_ELECTRONICS_LAB_ITEM =
            ITEMS.registerSimpleBlockItem(SMALL_ELECTRONICS_LAB);
    /**
     * Same pattern as the lab, with a lower strength and a lit light level of 4.
     */
    public static final DeferredBlock<ElectronicsFrameBlock> ELECTRONICS_FRAME =
            BLOCKS.registerBlock("electronics_frame", ElectronicsFrameBlock::new,
                    () -> BlockBehaviour.Properties.of().strength(2.5f)
                            .requiresCorrectToolForDrops().sound(SoundType.METAL)
                            .lightLevel(s -> s.getValue(ElectronicsFrameBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> ELECTRONICS_FRAME_ITEM =
            ITEMS.registerSimpleBlockItem(ELECTRONICS_FRAME);

    /**
     * Registers an item that has no behaviour of its own and uses default properties. It is used
     * for the boards, components and raw materials below.
     */
    private static DeferredItem<Item> item(String id) {
        return ITEMS.registerSimpleItem(id, Item.Properties::new);
    }
    public static final DeferredItem<Item> BLANK_CIRCUIT_BOARD = item("blank_circuit_board");
    /**
     * Capped at one per stack, so each etched board stays in its own slot.
     */
    public static final DeferredItem<EtchedCircuitBoardItem> ETCHED_CIRCUIT_BOARD =
            ITEMS.registerItem("etched_circuit_board", EtchedCircuitBoardItem::new,
                    () -> new Item.Properties().stacksTo(1));
    public static final DeferredItem<Item> LOGIC_BOARD = item("logic_board");
    public static final DeferredItem<Item> POWER_BOARD = item("power_board");
    /**
     * The three microcontroller tiers share one item class. Each passes the integer that matches
     * the suffix in its id: 256, 1024 or 4096.
     */
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_256B =
            ITEMS.registerItem("microcontroller_256b",
                    properties -> new MicrocontrollerItem(properties, 256), Item.Properties::new);
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_1K =
            ITEMS.registerItem("microcontroller_1k",
                    properties -> new MicrocontrollerItem(properties, 1024), Item.Properties::new);
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_4K =
            ITEMS.registerItem("microcontroller_4k",
                    properties -> new MicrocontrollerItem(properties, 4096), Item.Properties::new);
    public static final DeferredItem<Item> RESISTOR = item("resistor");
    public static final DeferredItem<Item> CAPACITOR = item("capacitor");
    public static final DeferredItem<Item> TRANSISTOR = item("transistor");
    public static final DeferredItem<Item> SALT = item("salt");
    public static final DeferredItem<Item> ETCHANT = item("etchant");

    /**
     * persistent lets the program be saved with the item stack, and networkSynchronized sends it
     * to clients. The board design below is registered the same way.
     */
    public static final DeferredHolder<DataComponentType<?>,
            DataComponentType<MicrocontrollerItem.Program>> MICRO_PROGRAM =
            COMPONENTS.registerComponentType("micro_program", builder -> builder
                    .persistent(MicrocontrollerItem.Program.CODEC)
                    .networkSynchronized(MicrocontrollerItem.Program.STREAM_CODEC));
    public static final DeferredHolder<DataComponentType<?>,
            DataComponentType<BoardDesign>> BOARD_DESIGN =
            COMPONENTS.registerComponentType("board_design", builder -> builder
                    .persistent(BoardDesign.CODEC)
                    .networkSynchronized(BoardDesign.STREAM_CODEC));

    /**
     * The type is only valid on the lab block. The block supplier is resolved when the type is
     * built, after blocks are registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmallElectronicsLabBlockEntity>>
            LAB_ENTITY = BLOCK_ENTITIES.register("small_electronics_lab",
            () -> new BlockEntityType<>(SmallElectronicsLabBlockEntity::new,
                    SMALL_ELECTRONICS_LAB.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectronicsFrameBlockEntity>>
            FRAME_ENTITY = BLOCK_ENTITIES.register("electronics_frame",
            () -> new BlockEntityType<>(ElectronicsFrameBlockEntity::new,
                    ELECTRONICS_FRAME.get()));
    /**
     * Built through IMenuTypeExtension, so the client constructs the menu from the extra buffer
     * that the server writes when it opens it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SmallElectronicsLabMenu>> LAB_MENU =
            MENUS.register("small_electronics_lab",
                    () -> IMenuTypeExtension.create(SmallElectronicsLabMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ElectronicsFrameMenu>> FRAME_MENU =
            MENUS.register("electronics_frame",
                    () -> IMenuTypeExtension.create(ElectronicsFrameMenu::new));

    /**
     * Called by the mod loader with the mod event bus. Any register left out here would leave its
     * entries unregistered.
     */
    public ElectronicsContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        ATTACHMENTS.register(bus);
        bus.addListener(ElectronicsContent::capabilities);
        bus.addListener(ElectronicsContent::creative);
    }

    /**
     * The lab answers the power node query with its per-side terminal, and it serves as its own
     * device. The frame answers with per-side power and control terminals and hands out its device
     * field.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, LAB_ENTITY.get(),
                (object, side) -> ((SmallElectronicsLabBlockEntity) object).powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, LAB_ENTITY.get(),
                (object, side) -> (SmallElectronicsLabBlockEntity) object);
        event.registerBlockEntity(ElectricityCapabilities.NODE, FRAME_ENTITY.get(),
                (object, side) -> ((ElectronicsFrameBlockEntity) object).powerTerminal(side));
        event.registerBlockEntity(ControlCapabilities.TERMINAL, FRAME_ENTITY.get(),
                (object, side) -> ((ElectronicsFrameBlockEntity) object).controlTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, FRAME_ENTITY.get(),
                (object, side) -> ((ElectronicsFrameBlockEntity) object).device);
    }

    /**
     * Only the computers tab is filled. It receives every entry in ITEMS, in registration order,
     * block items included.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CoreCreativeTabs.COMPUTERS.getKey())
            ITEMS.getEntries().forEach(entry -> event.accept(entry.get()));
    }
}
