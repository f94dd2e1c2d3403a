/*
 * Declares and registers everything the steam line needs under the "melnevex_tech" namespace: one
 * steam fluid type with source and flowing fluids, a fluid pipe, three machine blocks with their
 * block items, block entity types and menus. Every entry is a deferred holder whose value exists
 * only after the registers are attached to the mod bus in the constructor and the registry events
 * have run. The constructor also adds two listeners: one exposes each machine's tank, item
 * handler, electric node and bus device through block capabilities, and one lists the four block
 * items in the shared creative tab.
 */
package com.melnevex.tech.steam;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registrations for the steam line (`melnevex_tech`): the steam fluid, the
 * fluid pipe, and the three machines it connects — a water pump, a boiler,
 * and a steam turbine — together with their block entities, menus,
 * capabilities and creative tab entries.
 */
@Mod("melnevex_tech")
public final class SteamContent {

    /**
     * Every register here uses the "melnevex_tech" namespace and has to be attached to the mod bus
     * in the constructor, or its entries are never created.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");
    /**
     * Each block below gets a matching plain block item from this register.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    /**
     * The block entity suppliers call the machine blocks' get(), so they rely on blocks being
     * registered before block entity types.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    // --- fluid ---------------------------------------------------------------

    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "melnevex_tech");
    /**
     * Holds both the source and flowing steam fluids, which share the type in STEAM_TYPE.
     */
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "melnevex_tech");

    /** Water above boiling point. Lighter than air, and it does not push entities. */
    public static final DeferredHolder<FluidType, FluidType> STEAM_TYPE =
            FLUID_TYPES.register("steam", () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("fluid.melnevex_tech.steam")
                    .density(-1000)
                    .viscosity(200)
                    .temperature(373)          // water's boiling point, in Kelvin
                    .canSwim(false)
                    .canDrown(false)
                    .canExtinguish(false)
                    .canPushEntity(false)));

    /**
     * Each fluid builds its own Properties object from steamProperties(), and both point at the
     * same three holders.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> STEAM =
            FLUIDS.register("steam", () -> new BaseFlowingFluid.Source(steamProperties()));

    /**
     * Steam never spreads as a world block, but BaseFlowingFluid still needs a flowing counterpart
     * to pair with the source.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_STEAM =
            FLUIDS.register("flowing_steam", () -> new BaseFlowingFluid.Flowing(steamProperties()));

    // --- pipe ----------------------------------------------------------------

    public static final DeferredBlock<FluidPipeBlock> FLUID_PIPE_1 =
            BLOCKS.registerBlock("fluid_pipe_1",
                    properties -> new FluidPipeBlock(1, properties),
                    () -> BlockBehaviour.Properties.of()
                            .strength(0.8F)
                            .sound(SoundType.COPPER)
                            .noOcclusion());
    /**
     * Uses the block's registry name, so the item is "fluid_pipe_1".
     */
    public static final DeferredItem<BlockItem> FLUID_PIPE_1_ITEM =
            ITEMS.registerSimpleBlockItem(FLUID_PIPE_1);

    // --- machines ------------------------------------------------------------

    /** The base stats shared by every machine block. */
    private static BlockBehaviour.Properties machine(float hardness) {
        // Each machine adds its own light level on top of these shared stats.
        return BlockBehaviour.Properties.of()
                .strength(hardness)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL);
    }

    /**
     * The pump's light is always 0, so unlike the other two it never reads the LIT property.
     */
    public static final DeferredBlock<SteamMachineBlock> WATER_PUMP_1 =
            BLOCKS.registerBlock("water_pump_1",
                    p -> new SteamMachineBlock(SteamMachineBlock.Kind.PUMP, p),
                    () -> machine(2.5F).lightLevel(state -> 0));
    public static final DeferredItem<BlockItem> WATER_PUMP_1_ITEM =
            ITEMS.registerSimpleBlockItem(WATER_PUMP_1);

    /**
     * Glows at level 11 while LIT is true. The block state must carry AbstractFurnaceBlock.LIT, or
     * getValue throws when the light is computed.
     */
    public static final DeferredBlock<SteamMachineBlock> BOILER_1 =
            BLOCKS.registerBlock("boiler_1",
                    p -> new SteamMachineBlock(SteamMachineBlock.Kind.BOILER, p),
                    () -> machine(3.5F).lightLevel(state ->
                            state.getValue(AbstractFurnaceBlock.LIT) ? 11 : 0));
    public static final DeferredItem<BlockItem> BOILER_1_ITEM =
            ITEMS.registerSimpleBlockItem(BOILER_1);

    /**
     * Same layout as the boiler, but glows only at level 4 while LIT is true; the turbine's block
     * entity sets LIT while its rotor spins.
     */
    public static final DeferredBlock<SteamMachineBlock> STEAM_TURBINE_1 =
            BLOCKS.registerBlock("steam_turbine_1",
                    p -> new SteamMachineBlock(SteamMachineBlock.Kind.TURBINE, p),
                    () -> machine(3.5F).lightLevel(state ->
                            state.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> STEAM_TURBINE_1_ITEM =
            ITEMS.registerSimpleBlockItem(STEAM_TURBINE_1);

    // --- block entities ------------------------------------------------------

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterPumpBlockEntity>> PUMP_ENTITY =
            BLOCK_ENTITIES.register("water_pump", () ->
                    new BlockEntityType<>(WaterPumpBlockEntity::new, WATER_PUMP_1.get()));

    /**
     * Created only for BOILER_1; other blocks can't host this entity type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoilerBlockEntity>> BOILER_ENTITY =
            BLOCK_ENTITIES.register("boiler", () ->
                    new BlockEntityType<>(BoilerBlockEntity::new, BOILER_1.get()));

    /**
     * Created only for STEAM_TURBINE_1.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamTurbineBlockEntity>> TURBINE_ENTITY =
            BLOCK_ENTITIES.register("steam_turbine", () ->
                    new BlockEntityType<>(SteamTurbineBlockEntity::new, STEAM_TURBINE_1.get()));

    // --- menus ---------------------------------------------------------------

    // Extension-typed so the client-side menu is built from the buffer the
    // server sends along with the open request – see SteamMenu.

    public static final DeferredHolder<MenuType<?>, MenuType<SteamMenu>> PUMP_MENU =
            MENUS.register("water_pump", () -> IMenuTypeExtension.create(
                    (windowId, inv, data) -> SteamMenu.pump(windowId, data)));

    /**
     * BoilerMenu's constructor takes (windowId, inventory, buffer) directly, so it is passed as a
     * reference where the other two menus use lambdas.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BoilerMenu>> BOILER_MENU =
            MENUS.register("boiler", () -> IMenuTypeExtension.create(BoilerMenu::new));

    /**
     * The client reads a BlockPos from the buffer first, so the server must write the machine's
     * position when it opens this menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SteamMenu>> TURBINE_MENU =
            MENUS.register("steam_turbine", () -> IMenuTypeExtension.create(
                    (windowId, inv, data) -> SteamMenu.turbine(windowId, data)));

    // ---------------------------------------------------------------------
    // wiring
    // ---------------------------------------------------------------------

    public SteamContent(IEventBus bus) {
        // Fluid types go first so the steam fluids, which refer to STEAM_TYPE, find it registered.
        FLUID_TYPES.register(bus);
        FLUIDS.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);

        // Both listeners fire on the mod bus: capabilities during RegisterCapabilitiesEvent and
        // creative for each creative tab being built.
        bus.addListener(SteamContent::capabilities);
        bus.addListener(SteamContent::creative);
    }

    /**
     * Passes holders instead of resolved values, so the source and flowing fluids can refer to
     * each other before either one exists.
     */
    private static BaseFlowingFluid.Properties steamProperties() {
        // No bucket and no block are set: steam only exists inside tanks and pipes.
        return new BaseFlowingFluid.Properties(STEAM_TYPE, STEAM, FLOWING_STEAM);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The pump ignores the side and offers the same tank on every face.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, PUMP_ENTITY.get(),
                (be, side) -> be.tank());

        // The boiler gets the side, so each face can expose its own fluid and item handlers.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, BOILER_ENTITY.get(),
                (be, side) -> be.fluids(side));
        event.registerBlockEntity(Capabilities.Item.BLOCK, BOILER_ENTITY.get(),
                (be, side) -> be.items(side));
        // The turbine's fluids(side) returns its single steam tank whatever the side.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, TURBINE_ENTITY.get(),
                (be, side) -> be.fluids(side));

        // The turbine is an electric source node.
        event.registerBlockEntity(ElectricityCapabilities.NODE, TURBINE_ENTITY.get(),
                (be, side) -> be);
        // All three machines are bus devices.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, PUMP_ENTITY.get(),
                (be, side) -> be);
        // Each block entity serves as its own device, since it implements the Device interface.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, BOILER_ENTITY.get(),
                (be, side) -> be);
        event.registerBlockEntity(DeviceCapabilities.DEVICE, TURBINE_ENTITY.get(),
                (be, side) -> be);
    }

    /**
     * Fired once for every tab. Anything but the shared MELNEVEX tab is ignored.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Compares the tab key by reference; any other tab returns before anything is added.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        // Items are added in this order, which is the order they appear in the tab.
        event.accept(FLUID_PIPE_1_ITEM);
        event.accept(WATER_PUMP_1_ITEM);
        event.accept(BOILER_1_ITEM);
        event.accept(STEAM_TURBINE_1_ITEM);
    }
}
