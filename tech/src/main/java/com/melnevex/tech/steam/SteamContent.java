/*
 * Mod entry point that declares the deferred registers for fluid types, fluids, blocks, items,
 * block entity types and menus under the "melnevex_tech" namespace. It fills them with the steam
 * fluid, the tier-1 fluid pipe and three steam machines, each machine with its block entity type
 * and menu. The constructor attaches every register to the mod event bus and adds two listeners.
 * One registers the fluid, item, electricity and device capabilities on the machines' block
 * entities, and the other puts the four block items into the power creative tab. The static
 * holders resolve lazily, so suppliers can refer to other holders declared later in the class.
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
 * Registers the steam content: the steam fluid, fluid pipes, the water pump,
 * the boiler and the steam turbine, with their block entities, menus and
 * capabilities.
 */
@Mod("melnevex_tech")
public final class SteamContent {

    /**
     * Each register creates its entries only if the constructor registers it with the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "melnevex_tech");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "melnevex_tech");

    /**
     * Steam is configured so it cannot be swum in, does not drown, does not extinguish fire and
     * does not push entities.
     */
    public static final DeferredHolder<FluidType, FluidType> STEAM_TYPE = FLUID_TYPES.register(
            "steam",
            () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("fluid.melnevex_tech.steam")
                    .density(-1000)
                    .viscosity(200)
                    .temperature(373)
                    .canSwim(false)
                    .canDrown(false)
                    .canExtinguish(false)
                    .canPushEntity(false)));

    /**
     * Source and flowing forms both take their properties from steamProperties, which refers back
     * to both holders. This works because the suppliers run at registration, after every static
     * field is set.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> STEAM = FLUIDS.register(
            "steam",
            () -> new BaseFlowingFluid.Source(steamProperties()));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_STEAM = FLUIDS.register(
            "flowing_steam",
            () -> new BaseFlowingFluid.Flowing(steamProperties()));

    /**
     * The pipe is built with tier 1. noOcclusion is used because the pipe shape does not fill its
     * cube, so neighbouring faces must still be drawn.
     */
    public static final DeferredBlock<FluidPipeBlock> FLUID_PIPE_1 = BLOCKS.registerBlock(
            "fluid_pipe_1",
            props -> new FluidPipeBlock(1, props),
            () -> BlockBehaviour.Properties.of()
                    .strength(0.8f)
                    .sound(SoundType.COPPER)
                    .noOcclusion());
    public static final DeferredItem<BlockItem> FLUID_PIPE_1_ITEM =
            ITEMS.registerSimpleBlockItem(FLUID_PIPE_1);

    /**
     * The pump's light level is always 0, unlike the boiler and turbine.
     */
    public static final DeferredBlock<SteamMachineBlock> WATER_PUMP_1 = BLOCKS.registerBlock(
            "water_pump_1",
            props -> new SteamMachineBlock(SteamMachineBlock.Kind.PUMP, props),
            () -> machine(2.5f).lightLevel(state -> 0));
    public static final DeferredItem<BlockItem> WATER_PUMP_1_ITEM =
            ITEMS.registerSimpleBlockItem(WATER_PUMP_1);

    /**
     * The boiler and turbine light levels read AbstractFurnaceBlock.LIT from the state, so
     * SteamMachineBlock states must carry that property or getValue fails. When lit, the boiler
     * gives 11 and the turbine 4.
     */
    public static final DeferredBlock<SteamMachineBlock> BOILER_1 = BLOCKS.registerBlock(
            "boiler_1",
            props -> new SteamMachineBlock(SteamMachineBlock.Kind.BOILER, props),
            () -> machine(3.5f).lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 11 : 0));
    public static final DeferredItem<BlockItem> BOILER_1_ITEM =
            ITEMS.registerSimpleBlockItem(BOILER_1);

    public static final DeferredBlock<SteamMachineBlock> STEAM_TURBINE_1 = BLOCKS.registerBlock(
            "steam_turbine_1",
            props -> new SteamMachineBlock(SteamMachineBlock.Kind.TURBINE, props),
            () -> machine(3.5f).lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> STEAM_TURBINE_1_ITEM =
            ITEMS.registerSimpleBlockItem(STEAM_TURBINE_1);

    /**
     * Each block entity type is valid on exactly one block. The block holder's get() runs inside
     * the supplier, so it is only called when block entity types are registered, not when the
     * class loads.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterPumpBlockEntity>> PUMP_ENTITY =
            BLOCK_ENTITIES.register("water_pump",
                    () -> new BlockEntityType<>(WaterPumpBlockEntity::new, WATER_PUMP_1.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoilerBlockEntity>> BOILER_ENTITY =
            BLOCK_ENTITIES.register("boiler",
                    () -> new BlockEntityType<>(BoilerBlockEntity::new, BOILER_1.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamTurbineBlockEntity>> TURBINE_ENTITY =
            BLOCK_ENTITIES.register("steam_turbine",
                    () -> new BlockEntityType<>(SteamTurbineBlockEntity::new, STEAM_TURBINE_1.get()));

    /**
     * The pump and the turbine share the SteamMenu class and differ only in the factory method
     * called. Each client-side factory builds its menu from the buffer that arrives when the menu
     * is opened.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SteamMenu>> PUMP_MENU = MENUS.register(
            "water_pump",
            () -> IMenuTypeExtension.create((id, inv, buf) -> SteamMenu.pump(id, buf)));
    public static final DeferredHolder<MenuType<?>, MenuType<BoilerMenu>> BOILER_MENU = MENUS.register(
            "boiler",
            () -> IMenuTypeExtension.create(BoilerMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SteamMenu>> TURBINE_MENU = MENUS.register(
            "steam_turbine",
            () -> IMenuTypeExtension.create((id, inv, buf) -> SteamMenu.turbine(id, buf)));

    /**
     * A new Properties object is built on each call, but the source and flowing fluids both point
     * at the same three holders.
     */
    private static BaseFlowingFluid.Properties steamProperties() {
        return new BaseFlowingFluid.Properties(STEAM_TYPE, STEAM, FLOWING_STEAM);
    }

    /**
     * This is the common base for the three machines; each caller adds its own lightLevel.
     */
    private static BlockBehaviour.Properties machine(float strength) {
        return BlockBehaviour.Properties.of()
                .strength(strength)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL);
    }

    public SteamContent(IEventBus bus) {
        FLUID_TYPES.register(bus);
        FLUIDS.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        bus.addListener(SteamContent::capabilities);
        bus.addListener(SteamContent::creative);
    }

    /**
     * The pump exposes the same tank on every side, because side is ignored, so
     * FluidPipeBlock.sideTo sees it as BLOCK from any face. The boiler and turbine choose their
     * fluid handler by side. The turbine block entity is also its own electricity node, and all
     * three machines are registered as devices.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                PUMP_ENTITY.get(),
                (blockEntity, side) -> blockEntity.tank());
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                BOILER_ENTITY.get(),
                (blockEntity, side) -> blockEntity.fluids(side));
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                BOILER_ENTITY.get(),
                (blockEntity, side) -> blockEntity.items(side));
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                TURBINE_ENTITY.get(),
                (blockEntity, side) -> blockEntity.fluids(side));
        event.registerBlockEntity(
                ElectricityCapabilities.NODE,
                TURBINE_ENTITY.get(),
                (blockEntity, side) -> blockEntity);
        event.registerBlockEntity(
                DeviceCapabilities.DEVICE,
                PUMP_ENTITY.get(),
                (blockEntity, side) -> blockEntity);
        event.registerBlockEntity(
                DeviceCapabilities.DEVICE,
                BOILER_ENTITY.get(),
                (blockEntity, side) -> blockEntity);
        event.registerBlockEntity(
                DeviceCapabilities.DEVICE,
                TURBINE_ENTITY.get(),
                (blockEntity, side) -> blockEntity);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the POWER tab gets these items, and they are added in the order pipe, pump, boiler,
        // turbine.
        if (event.getTabKey() != CoreCreativeTabs.POWER.getKey()) return;
        event.accept(FLUID_PIPE_1_ITEM);
        event.accept(WATER_PUMP_1_ITEM);
        event.accept(BOILER_1_ITEM);
        event.accept(STEAM_TURBINE_1_ITEM);
    }
}
