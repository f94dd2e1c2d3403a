/*
 * Declares the logistics blocks, their items, block entity types, menu types and one data
 * component under the melnevex_tech namespace, then exposes capabilities and creative-tab entries
 * for them. The static fields only queue deferred entries when the class loads. Nothing is built
 * until the mod constructor attaches each register to the mod event bus, after which the game
 * calls the suppliers during registration. Block entity types look up their blocks lazily inside
 * those suppliers. Capability registration and tab filling are listeners added in the same
 * constructor, and both call get() on the holders, so they depend on registration having already
 * run.
 */
package com.melnevex.tech.logistics;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registered content for logistics: item pipes, item and fluid tanks, their
 * controllers and the assembler, with their block entities, menus and
 * capabilities.
 */
@Mod("melnevex_tech")
public final class LogisticsContent {

    /**
     * Blocks and items share one namespace, so each block item below takes the same id as its
     * block, e.g. item_pipe_1 for both.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    /**
     * Each block entity type is bound, inside its supplier, to the single block allowed to host
     * it.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");

    /**
     * Menu types are keyed by id, and two of them, item_controller and fluid_controller, are built
     * from the same menu class.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /**
     * Register for data components; TANK_FLUID below is its only entry here.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /**
     * What a fluid tank item kept: a snapshot of what it held when it broke.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> TANK_FLUID =
            COMPONENTS.registerComponentType("tank_fluid", builder -> builder
                    .persistent(SimpleFluidContent.CODEC)
                    .networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * noOcclusion keeps the pipe from hiding the faces of neighbouring blocks, so a pipe that does
     * not fill its cell leaves no see-through gaps.
     */
    public static final DeferredBlock<ItemPipeBlock> ITEM_PIPE_1 = BLOCKS.registerBlock(
            "item_pipe_1", props -> new ItemPipeBlock(1, props),
            () -> BlockBehaviour.Properties.of()
                    .strength(0.8F)
                    .sound(SoundType.COPPER)
                    .noOcclusion());
    /**
     * registerSimpleBlockItem creates a plain BlockItem for the block under the block's own id.
     */
    public static final DeferredItem<BlockItem> ITEM_PIPE_1_ITEM = ITEMS.registerSimpleBlockItem(ITEM_PIPE_1);

    /**
     * The light level is read from the ONLINE state property, so the tank glows at 3 only while
     * online. The block's state definition must declare ONLINE, or getValue throws when the light
     * is computed.
     */
    public static final DeferredBlock<ItemTankBlock> ITEM_TANK_1 = BLOCKS.registerBlock(
            "item_tank_1", props -> new ItemTankBlock(1, props),
            () -> BlockBehaviour.Properties.of()
                    .strength(2.5F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(ItemTankBlock.ONLINE) ? 3 : 0));
    public static final DeferredItem<BlockItem> ITEM_TANK_1_ITEM = ITEMS.registerSimpleBlockItem(ITEM_TANK_1);

    /**
     * Same light rule as the item tank, using the fluid tank's own ONLINE property.
     */
    public static final DeferredBlock<FluidTankBlock> FLUID_TANK_1 = BLOCKS.registerBlock(
            "fluid_tank_1", props -> new FluidTankBlock(1, props),
            () -> BlockBehaviour.Properties.of()
                    .strength(2.5F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(FluidTankBlock.ONLINE) ? 3 : 0));
    public static final DeferredItem<BlockItem> FLUID_TANK_1_ITEM = ITEMS.registerSimpleBlockItem(FLUID_TANK_1);

    /**
     * Controllers borrow the furnace's LIT property for a light level of 4. The block's state must
     * declare LIT, or getValue throws.
     */
    public static final DeferredBlock<FluidControllerBlock> FLUID_CONTROLLER_1 = BLOCKS.registerBlock(
            "fluid_controller_1", props -> new FluidControllerBlock(1, props),
            () -> BlockBehaviour.Properties.of()
                    .strength(3.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> FLUID_CONTROLLER_1_ITEM = ITEMS.registerSimpleBlockItem(FLUID_CONTROLLER_1);

    /**
     * Same strength, sound and LIT-driven light as the fluid controller.
     */
    public static final DeferredBlock<ItemControllerBlock> ITEM_CONTROLLER_1 = BLOCKS.registerBlock(
            "item_controller_1", props -> new ItemControllerBlock(1, props),
            () -> BlockBehaviour.Properties.of()
                    .strength(3.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> ITEM_CONTROLLER_1_ITEM = ITEMS.registerSimpleBlockItem(ITEM_CONTROLLER_1);

    /**
     * Same settings as the controllers; the assembler also needs LIT in its state.
     */
    public static final DeferredBlock<AssemblerBlock> ASSEMBLER_1 = BLOCKS.registerBlock(
            "assembler_1", props -> new AssemblerBlock(1, props),
            () -> BlockBehaviour.Properties.of()
                    .strength(3.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> ASSEMBLER_1_ITEM = ITEMS.registerSimpleBlockItem(ASSEMBLER_1);

    /**
     * ITEM_TANK_1.get() is called inside the supplier, so it runs only when block entity types
     * register, after the blocks already exist.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ItemTankBlockEntity>> TANK_ENTITY =
            BLOCK_ENTITIES.register("item_tank", () -> new BlockEntityType<>(
                    ItemTankBlockEntity::new, ITEM_TANK_1.get()));

    /**
     * Valid only on ITEM_CONTROLLER_1.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ItemControllerBlockEntity>> CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("item_controller", () -> new BlockEntityType<>(
                    ItemControllerBlockEntity::new, ITEM_CONTROLLER_1.get()));

    /**
     * Valid only on FLUID_TANK_1.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidTankBlockEntity>> FLUID_TANK_ENTITY =
            BLOCK_ENTITIES.register("fluid_tank", () -> new BlockEntityType<>(
                    FluidTankBlockEntity::new, FLUID_TANK_1.get()));

    /**
     * Valid only on FLUID_CONTROLLER_1.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidControllerBlockEntity>> FLUID_CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("fluid_controller", () -> new BlockEntityType<>(
                    FluidControllerBlockEntity::new, FLUID_CONTROLLER_1.get()));

    /**
     * Valid only on ASSEMBLER_1.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AssemblerBlockEntity>> ASSEMBLER_ENTITY =
            BLOCK_ENTITIES.register("assembler", () -> new BlockEntityType<>(
                    AssemblerBlockEntity::new, ASSEMBLER_1.get()));

    /**
     * IMenuTypeExtension.create takes a factory that also receives the extra buffer sent when the
     * server opens the menu. That is why the (id, inventory, buffer) constructor is the one bound
     * here.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ItemTankMenu>> TANK_MENU =
            MENUS.register("item_tank", () -> IMenuTypeExtension.create(ItemTankMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ItemControllerMenu>> CONTROLLER_MENU =
            MENUS.register("item_controller", () -> IMenuTypeExtension.create(ItemControllerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<FluidTankMenu>> FLUID_TANK_MENU =
            MENUS.register("fluid_tank", () -> IMenuTypeExtension.create(FluidTankMenu::new));

    /**
     * The fluid controller reuses ItemControllerMenu through its fluid factory, so this holder's
     * type parameter is ItemControllerMenu, not a fluid-specific class.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ItemControllerMenu>> FLUID_CONTROLLER_MENU =
            MENUS.register("fluid_controller", () -> IMenuTypeExtension.create(ItemControllerMenu::fluid));

    public static final DeferredHolder<MenuType<?>, MenuType<AssemblerMenu>> ASSEMBLER_MENU =
            MENUS.register("assembler", () -> IMenuTypeExtension.create(AssemblerMenu::new));

    /**
     * NeoForge passes the mod event bus to this constructor. Every register must be attached here,
     * or its deferred entries are never created.
     */
    public LogisticsContent(IEventBus eventBus) {
        BLOCKS.register(eventBus);
        ITEMS.register(eventBus);
        BLOCK_ENTITIES.register(eventBus);
        MENUS.register(eventBus);
        COMPONENTS.register(eventBus);
        // The event type each listener handles is taken from the method's parameter type.
        eventBus.addListener(LogisticsContent::capabilities);
        eventBus.addListener(LogisticsContent::creative);
    }

    /**
     * Providers are registered per block entity type. Each lambda receives the block entity and
     * the queried side, which can be null for side-less lookups.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Item access is delegated to the tank's items(side), which gets the side as given.
        event.registerBlockEntity(Capabilities.Item.BLOCK, TANK_ENTITY.get(),
                (be, side) -> be.items(side));
        // The tank's own power terminal, the same on every face.
        event.registerBlockEntity(ElectricityCapabilities.NODE, TANK_ENTITY.get(),
                (be, side) -> be.terminal);
        // Controllers hand out their power terminal per side.
        event.registerBlockEntity(ElectricityCapabilities.NODE, CONTROLLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // The controller is its own device and is returned for every side, including null.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, CONTROLLER_ENTITY.get(),
                (be, side) -> be);
        // Fluid access is delegated to fluids(side) in the same way as items on the item tank.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, FLUID_TANK_ENTITY.get(),
                (be, side) -> be.fluids(side));
        // The tank's own power terminal, as with the item tank.
        event.registerBlockEntity(ElectricityCapabilities.NODE, FLUID_TANK_ENTITY.get(),
                (be, side) -> be.terminal);
        // Fluid controllers hand out their power terminal per side too.
        event.registerBlockEntity(ElectricityCapabilities.NODE, FLUID_CONTROLLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, FLUID_CONTROLLER_ENTITY.get(),
                (be, side) -> be);
        // The assembler gets only a power terminal and a device capability here; no item or fluid
        // capability is registered for it.
        event.registerBlockEntity(ElectricityCapabilities.NODE, ASSEMBLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // As with the controllers, the assembler block entity itself is returned as the device on
        // any side.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, ASSEMBLER_ENTITY.get(),
                (be, side) -> be);
    }

    /**
     * Runs once per creative tab being filled.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Returns early for every tab but MELNEVEX, so these items appear in no other tab.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        // The tab lists the items in call order: pipe, item tank, item controller, fluid tank,
        // fluid controller, assembler.
        event.accept(ITEM_PIPE_1_ITEM);
        event.accept(ITEM_TANK_1_ITEM);
        event.accept(ITEM_CONTROLLER_1_ITEM);
        event.accept(FLUID_TANK_1_ITEM);
        event.accept(FLUID_CONTROLLER_1_ITEM);
        event.accept(ASSEMBLER_1_ITEM);
    }
}
