/*
 * Registers the logistics blocks, their block items, block entity types, menus and a fluid data
 * component under the "melnevex_tech" namespace, then wires them into the game. Each entry is a
 * deferred holder that resolves only after its register has been attached to the mod event bus in
 * the constructor. The block entity and menu suppliers look up already-registered blocks and
 * constructors lazily, so they depend on NeoForge filling the block registry first. Two listeners
 * finish the job: one exposes item, fluid, electricity and computer-bus capabilities on the block
 * entities, and one fills the logistics creative tab.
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
 * Registers the logistics content: item pipes, item and fluid tanks, their controllers and
 * the assembler, with their block entities, menus, capabilities and creative tab entries.
 */
@Mod("melnevex_tech")
public final class LogisticsContent {
    /**
     * Each of these registers stays inert until its register(bus) call in the constructor, so any
     * new register added here needs a matching call there.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /**
     * The component register holds TANK_FLUID below; without its bus registration that holder
     * would never resolve.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /** The fluid a tank stack carries, stored as data on the stack. Persistent and
     * synchronised to the client. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> TANK_FLUID =
            COMPONENTS.registerComponentType("tank_fluid",
                    b -> b.persistent(SimpleFluidContent.CODEC)
                            .networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * Every block in this file passes 1 as the first constructor argument. noOcclusion stops the
     * pipe from hiding the faces of neighbouring blocks, since it does not fill its cell.
     */
    public static final DeferredBlock<ItemPipeBlock> ITEM_PIPE_1 = BLOCKS.registerBlock("item_pipe_1",
            p -> new ItemPipeBlock(1, p),
            () -> BlockBehaviour.Properties.of().strength(0.8F).sound(SoundType.COPPER).noOcclusion());
    /**
     * registerSimpleBlockItem names the item after the block and places that block, so each block
     * here gets a same-named item.
     */
    public static final DeferredItem<BlockItem> ITEM_PIPE_1_ITEM =
            ITEMS.registerSimpleBlockItem(ITEM_PIPE_1);

    /**
     * The light lambda reads ONLINE from the block state, giving light 3 while it is true and 0
     * otherwise. getValue throws if the state has no such property, so ItemTankBlock must declare
     * ONLINE.
     */
    public static final DeferredBlock<ItemTankBlock> ITEM_TANK_1 = BLOCKS.registerBlock("item_tank_1",
            p -> new ItemTankBlock(1, p),
            () -> BlockBehaviour.Properties.of().strength(2.5F).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(ItemTankBlock.ONLINE) ? 3 : 0));
    public static final DeferredItem<BlockItem> ITEM_TANK_1_ITEM =
            ITEMS.registerSimpleBlockItem(ITEM_TANK_1);

    /**
     * Uses the same lighting rule as the item tank, but keyed on FluidTankBlock.ONLINE, so
     * FluidTankBlock has to declare that property in its own states.
     */
    public static final DeferredBlock<FluidTankBlock> FLUID_TANK_1 = BLOCKS.registerBlock("fluid_tank_1",
            p -> new FluidTankBlock(1, p),
            () -> BlockBehaviour.Properties.of().strength(2.5F).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(FluidTankBlock.ONLINE) ? 3 : 0));
    public static final DeferredItem<BlockItem> FLUID_TANK_1_ITEM =
            ITEMS.registerSimpleBlockItem(FLUID_TANK_1);

    /**
     * Controllers and the assembler glow at level 4 when the vanilla LIT property is true. The
     * lambda reads that property from their states, so each of these block classes must include
     * LIT or the light lookup fails.
     */
    public static final DeferredBlock<FluidControllerBlock> FLUID_CONTROLLER_1 =
            BLOCKS.registerBlock("fluid_controller_1",
                    p -> new FluidControllerBlock(1, p),
                    () -> BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops()
                            .sound(SoundType.METAL)
                            .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> FLUID_CONTROLLER_1_ITEM =
            ITEMS.registerSimpleBlockItem(FLUID_CONTROLLER_1);

    public static final DeferredBlock<ItemControllerBlock> ITEM_CONTROLLER_1 =
            BLOCKS.registerBlock("item_controller_1",
                    p -> new ItemControllerBlock(1, p),
                    () -> BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops()
                            .sound(SoundType.METAL)
                            .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> ITEM_CONTROLLER_1_ITEM =
            ITEMS.registerSimpleBlockItem(ITEM_CONTROLLER_1);

    public static final DeferredBlock<AssemblerBlock> ASSEMBLER_1 =
            BLOCKS.registerBlock("assembler_1",
                    p -> new AssemblerBlock(1, p),
                    () -> BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops()
                            .sound(SoundType.METAL)
                            .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> ASSEMBLER_1_ITEM =
            ITEMS.registerSimpleBlockItem(ASSEMBLER_1);

    /**
     * Each type is valid for exactly one block, fetched with get() when the supplier runs. Another
     * block could not host this entity type unless it were added to that list.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ItemTankBlockEntity>> TANK_ENTITY =
            BLOCK_ENTITIES.register("item_tank",
                    () -> new BlockEntityType<>(ItemTankBlockEntity::new, ITEM_TANK_1.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ItemControllerBlockEntity>> CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("item_controller",
                    () -> new BlockEntityType<>(ItemControllerBlockEntity::new, ITEM_CONTROLLER_1.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidTankBlockEntity>> FLUID_TANK_ENTITY =
            BLOCK_ENTITIES.register("fluid_tank",
                    () -> new BlockEntityType<>(FluidTankBlockEntity::new, FLUID_TANK_1.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidControllerBlockEntity>> FLUID_CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("fluid_controller",
                    () -> new BlockEntityType<>(FluidControllerBlockEntity::new, FLUID_CONTROLLER_1.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AssemblerBlockEntity>> ASSEMBLER_ENTITY =
            BLOCK_ENTITIES.register("assembler",
                    () -> new BlockEntityType<>(AssemblerBlockEntity::new, ASSEMBLER_1.get()));

    /**
     * IMenuTypeExtension.create takes a factory that also receives a network buffer, so the server
     * can send extra opening data for the client-side menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ItemTankMenu>> TANK_MENU =
            MENUS.register("item_tank", () -> IMenuTypeExtension.create(ItemTankMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ItemControllerMenu>> CONTROLLER_MENU =
            MENUS.register("item_controller", () -> IMenuTypeExtension.create(ItemControllerMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<FluidTankMenu>> FLUID_TANK_MENU =
            MENUS.register("fluid_tank", () -> IMenuTypeExtension.create(FluidTankMenu::new));
    /**
     * The fluid controller reuses the ItemControllerMenu class, built through its fluid factory
     * rather than the constructor. The two controller menus therefore share one class but have
     * separate menu types.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ItemControllerMenu>> FLUID_CONTROLLER_MENU =
            MENUS.register("fluid_controller", () -> IMenuTypeExtension.create(ItemControllerMenu::fluid));
    public static final DeferredHolder<MenuType<?>, MenuType<AssemblerMenu>> ASSEMBLER_MENU =
            MENUS.register("assembler", () -> IMenuTypeExtension.create(AssemblerMenu::new));

    /**
     * NeoForge passes the mod event bus here. Attaching the five deferred registers must happen
     * before the registry events fire, or none of the holders above will resolve.
     */
    public LogisticsContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        // Both events are posted on the mod bus, which is why the listeners go on the same bus as
        // the registers.
        bus.addListener(LogisticsContent::capabilities);
        bus.addListener(LogisticsContent::creative);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The item handler is chosen per side by the tank entity. The side argument may be null
        // for side-less queries.
        event.registerBlockEntity(Capabilities.Item.BLOCK, TANK_ENTITY.get(),
                (be, side) -> be.items(side));
        // The tank's electricity node ignores the side, so every face reaches the same terminal
        // field.
        event.registerBlockEntity(ElectricityCapabilities.NODE, TANK_ENTITY.get(),
                (be, side) -> be.terminal);
        // Controllers give their power terminal per side, so only some faces may offer a node.
        event.registerBlockEntity(ElectricityCapabilities.NODE, CONTROLLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // The controller is exposed as a device on the computer bus.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, CONTROLLER_ENTITY.get(),
                (be, side) -> be);
        // Mirrors the item tank: the fluid handler is picked per side by the fluid tank entity.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, FLUID_TANK_ENTITY.get(),
                (be, side) -> be.fluids(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, FLUID_TANK_ENTITY.get(),
                (be, side) -> be.terminal);
        event.registerBlockEntity(ElectricityCapabilities.NODE, FLUID_CONTROLLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // Like the item controller, the fluid controller answers as a bus device on every side,
        // returning the block entity itself.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, FLUID_CONTROLLER_ENTITY.get(),
                (be, side) -> be);
        // The assembler takes power per side, the same way as the controllers.
        event.registerBlockEntity(ElectricityCapabilities.NODE, ASSEMBLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // The assembler is exposed as a device on the computer bus.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, ASSEMBLER_ENTITY.get(),
                (be, side) -> be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // ResourceKey instances are interned, so comparing with != matches equal keys. Other tabs
        // return early and get none of these items.
        if (event.getTabKey() != CoreCreativeTabs.LOGISTICS.getKey()) {
            return;
        }
        // Items appear in the tab in call order: pipe, item tank, item controller, fluid tank,
        // fluid controller, assembler. This is not the order in which they are registered above.
        event.accept(ITEM_PIPE_1_ITEM);
        event.accept(ITEM_TANK_1_ITEM);
        event.accept(ITEM_CONTROLLER_1_ITEM);
        event.accept(FLUID_TANK_1_ITEM);
        event.accept(FLUID_CONTROLLER_1_ITEM);
        event.accept(ASSEMBLER_1_ITEM);
    }
}
