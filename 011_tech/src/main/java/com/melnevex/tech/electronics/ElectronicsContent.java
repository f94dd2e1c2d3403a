/*
 * Registers the electronics content (two furnace-style blocks with their block items, board, chip
 * and component items, two data components, two block entity types, two menus and a player
 * attachment) through deferred registers that the constructor attaches to the mod event bus.
 * Deferred holders resolve only after registration, so their suppliers can look up earlier entries
 * lazily: each block entity type reads its block's holder, and each item reads its block or
 * properties supplier. The constructor also adds two listeners. One exposes per-side power,
 * control and device capabilities on the block entities. The other fills the shared creative tab.
 */
package com.melnevex.tech.electronics;

import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.control.ControlCapabilities;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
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
 * Registrations for the electronics blocks, items, block entities, menus, data components and attachments.
 */
@Mod("melnevex_tech")
public final class ElectronicsContent {

    /**
     * All registers share the mod id, so every entry lands under the melnevex_tech namespace; each
     * register is attached to the mod bus in the constructor, and one left out there never
     * registers its entries.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(
            NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_tech");
    /** Gate names known to the player; persists with the player across death. */
    public static final Supplier<AttachmentType<String>> GATE_LIBRARY = ATTACHMENTS.register("gate_library",
            () -> AttachmentType.builder(() -> "")
                    .serialize(Codec.STRING.fieldOf("gates"))
                    .copyOnDeath()
                    .build());

    /**
     * Emits light level 6 while the state's LIT value is true and 0 otherwise; the lambda reads
     * LIT on every state, so the block's state definition must contain that property or getValue
     * fails.
     */
    public static final DeferredBlock<SmallElectronicsLabBlock> SMALL_ELECTRONICS_LAB = BLOCKS.registerBlock(
            "small_electronics_lab",
            SmallElectronicsLabBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.5F)
                    .requiresCorrectToolForDrops()
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .lightLevel(state -> state.getValue(SmallElectronicsLabBlock.LIT) ? 6 : 0));

    /**
     * Uses the same registry name as its block, so the item places the lab block.
     */
    public static final DeferredItem<BlockItem> SMALL_ELECTRONICS_LAB_ITEM =
            ITEMS.registerSimpleBlockItem(SMALL_ELECTRONICS_LAB);

    /**
     * Same pattern as the lab, but slightly softer (2.5 against 3.5) and dimmer when lit (4
     * against 6).
     */
    public static final DeferredBlock<ElectronicsFrameBlock> ELECTRONICS_FRAME = BLOCKS.registerBlock(
            "electronics_frame",
            ElectronicsFrameBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(2.5F)
                    .requiresCorrectToolForDrops()
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .lightLevel(state -> state.getValue(ElectronicsFrameBlock.LIT) ? 4 : 0));

    public static final DeferredItem<BlockItem> ELECTRONICS_FRAME_ITEM =
            ITEMS.registerSimpleBlockItem(ELECTRONICS_FRAME);

    public static final DeferredItem<Item> BLANK_CIRCUIT_BOARD = item("blank_circuit_board");
    /**
     * A max stack size of 1 means each etched board sits alone in a slot.
     */
    public static final DeferredItem<EtchedCircuitBoardItem> ETCHED_CIRCUIT_BOARD =
            ITEMS.registerItem("etched_circuit_board", EtchedCircuitBoardItem::new, () -> new Item.Properties().stacksTo(1));
    public static final DeferredItem<Item> LOGIC_BOARD = item("logic_board");
    public static final DeferredItem<Item> POWER_BOARD = item("power_board");
    /**
     * The integer given to the constructor follows the id suffix: 256b gives 256, 1k gives 1024
     * and 4k gives 4096.
     */
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_256B = ITEMS.registerItem(
            "microcontroller_256b", p -> new MicrocontrollerItem(p, 256), Item.Properties::new);
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_1K = ITEMS.registerItem(
            "microcontroller_1k", p -> new MicrocontrollerItem(p, 1024), Item.Properties::new);
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_4K = ITEMS.registerItem(
            "microcontroller_4k", p -> new MicrocontrollerItem(p, 4096), Item.Properties::new);
    public static final DeferredItem<Item> RESISTOR = item("resistor");
    public static final DeferredItem<Item> CAPACITOR = item("capacitor");
    public static final DeferredItem<Item> TRANSISTOR = item("transistor");
    public static final DeferredItem<Item> SALT = item("salt");
    public static final DeferredItem<Item> ETCHANT = item("etchant");

    /**
     * Persistent means the program is saved with the item stack through CODEC;
     * network-synchronized means it is sent to clients through STREAM_CODEC.
     */
    public static final DeferredHolder<net.minecraft.core.component.DataComponentType<?>, net.minecraft.core.component.DataComponentType<MicrocontrollerItem.Program>> MICRO_PROGRAM =
            COMPONENTS.registerComponentType("micro_program", builder -> builder.persistent(MicrocontrollerItem.Program.CODEC)
                    .networkSynchronized(MicrocontrollerItem.Program.STREAM_CODEC));
    /**
     * Built the same way as the program component, so a board's design is both saved and sent to
     * clients.
     */
    public static final DeferredHolder<net.minecraft.core.component.DataComponentType<?>, net.minecraft.core.component.DataComponentType<BoardDesign>> BOARD_DESIGN =
            COMPONENTS.registerComponentType("board_design", builder -> builder.persistent(BoardDesign.CODEC)
                    .networkSynchronized(BoardDesign.STREAM_CODEC));

    /**
     * The type accepts only the lab block. The block is looked up inside the supplier because the
     * block holder has no value until blocks have been registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmallElectronicsLabBlockEntity>> LAB_ENTITY =
            BLOCK_ENTITIES.register("small_electronics_lab",
                    () -> new BlockEntityType<>(SmallElectronicsLabBlockEntity::new, SMALL_ELECTRONICS_LAB.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectronicsFrameBlockEntity>> FRAME_ENTITY =
            BLOCK_ENTITIES.register("electronics_frame",
                    () -> new BlockEntityType<>(ElectronicsFrameBlockEntity::new, ELECTRONICS_FRAME.get()));

    /**
     * This factory form passes the extra buffer written at openMenu to the client-side
     * constructor, which is what lets the menu read the block position.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<com.melnevex.tech.electronics.SmallElectronicsLabMenu>> LAB_MENU =
            MENUS.register("small_electronics_lab",
                    () -> IMenuTypeExtension.create(com.melnevex.tech.electronics.SmallElectronicsLabMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ElectronicsFrameMenu>> FRAME_MENU =
            MENUS.register("electronics_frame",
                    () -> IMenuTypeExtension.create(ElectronicsFrameMenu::new));

    /**
     * Every item made through this helper uses default properties.
     */
    private static DeferredItem<Item> item(String id) {
        return ITEMS.registerSimpleItem(id, Item.Properties::new);
    }

    /**
     * The mod loader calls this with the mod event bus; registers created here but left off the
     * bus would never register their entries.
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
     * Capabilities are resolved per side at query time. The lab answers for power through its own
     * per-side terminal and acts as the device itself, while the frame hands out its separate
     * device field instead of itself.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, LAB_ENTITY.get(),
                (lab, side) -> lab.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, LAB_ENTITY.get(),
                (lab, side) -> lab);
        event.registerBlockEntity(ElectricityCapabilities.NODE, FRAME_ENTITY.get(),
                (frame, side) -> frame.powerTerminal(side));
        event.registerBlockEntity(ControlCapabilities.TERMINAL, FRAME_ENTITY.get(),
                (frame, side) -> frame.controlTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, FRAME_ENTITY.get(),
                (frame, side) -> frame.device);
    }

    /**
     * Every registered item, in registration order, is added to the shared Melnevex creative tab
     * only; other tabs get nothing.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == com.melnevex.core.CoreCreativeTabs.MELNEVEX.getKey()) {
            ITEMS.getEntries().forEach(entry -> event.accept(entry.get()));
        }
    }
}
