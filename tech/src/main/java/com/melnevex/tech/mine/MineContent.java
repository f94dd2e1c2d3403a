/*
 * Registers the mine sector's content in NeoForge deferred registries and wires the mod event bus
 * for capabilities and creative-tab listing. The static fields are built in declaration order.
 * First come the three tiered machine families, made through family(). Then come three passive
 * blocks with simple block items, one block-entity type per family bound to that family's blocks,
 * and one menu type per machine. The constructor, which the mod loader calls with the mod bus,
 * attaches the four registers and adds the capability and creative listeners. It then installs the
 * vent and geo fields and the game tests. Block-entity types and menus are built by suppliers, so
 * they are created only when their registry is filled.
 */
package com.melnevex.tech.mine;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.mine.geo.GeoField;
import com.melnevex.tech.mine.geo.GeoMenu;
import com.melnevex.tech.mine.geo.GeoProbeBlock;
import com.melnevex.tech.mine.geo.GeoTier;
import com.melnevex.tech.mine.geo.GeothermalExchangerBlockEntity;
import com.melnevex.tech.mine.vent.AirCoolerBlockEntity;
import com.melnevex.tech.mine.vent.CoolerMenu;
import com.melnevex.tech.mine.vent.CoolerTier;
import com.melnevex.tech.mine.vent.FanMenu;
import com.melnevex.tech.mine.vent.FanTier;
import com.melnevex.tech.mine.vent.MineFanBlockEntity;
import com.melnevex.tech.mine.vent.VentDuctBlock;
import com.melnevex.tech.mine.vent.VentField;
import com.melnevex.tech.mine.vent.VentOutletBlock;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Mine-sector registrations (one registry per domain) and the bus wiring. */
@Mod("melnevex_tech")
public final class MineContent {

    /**
     * All four registers use the melnevex_tech namespace and only queue entries; nothing is
     * registered until the constructor attaches them to the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    // == Machine tier families ===================================================
    public static final TierFamily<FanTier, MineMachineBlock> MINE_FANS =
            family("mine_fan", MineMachineBlock.Kind.FAN, FanTier.TABLE, FanTier.FIRST);
    /**
     * Families are built during class initialisation, which runs before the constructor, so their
     * blocks and items are already queued in BLOCKS and ITEMS when those registers are attached.
     */
    public static final TierFamily<CoolerTier, MineMachineBlock> AIR_COOLERS =
            family("air_cooler", MineMachineBlock.Kind.COOLER, CoolerTier.TABLE, CoolerTier.FIRST);
    public static final TierFamily<GeoTier, MineMachineBlock> GEO_EXCHANGERS =
            family("geothermal_exchanger", MineMachineBlock.Kind.EXCHANGER, GeoTier.TABLE, GeoTier.FIRST);

    // == Passive utilities =======================================================
    public static final DeferredBlock<VentDuctBlock> VENT_DUCT = BLOCKS.registerBlock(
            "vent_duct", VentDuctBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(2f, 6f).requiresCorrectToolForDrops().sound(SoundType.COPPER));
    /**
     * The vent outlet takes the same properties as the duct: hardness 2, blast resistance 6, a
     * correct tool needed for drops, and copper sounds.
     */
    public static final DeferredBlock<VentOutletBlock> VENT_OUTLET = BLOCKS.registerBlock(
            "vent_outlet", VentOutletBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(2f, 6f).requiresCorrectToolForDrops().sound(SoundType.COPPER));
    /**
     * The probe is harder than the vent blocks, with hardness 3 against their 2, and it uses metal
     * sounds instead of copper.
     */
    public static final DeferredBlock<GeoProbeBlock> GEOTHERMAL_PROBE = BLOCKS.registerBlock(
            "geothermal_probe", GeoProbeBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3f, 6f).requiresCorrectToolForDrops().sound(SoundType.METAL));

    // == Items ===================================================================
    public static final DeferredItem<BlockItem> VENT_DUCT_ITEM = ITEMS.registerSimpleBlockItem(VENT_DUCT);
    /**
     * Each simple block item takes the registry name of the block holder it is given.
     */
    public static final DeferredItem<BlockItem> VENT_OUTLET_ITEM = ITEMS.registerSimpleBlockItem(VENT_OUTLET);
    public static final DeferredItem<BlockItem> GEOTHERMAL_PROBE_ITEM = ITEMS.registerSimpleBlockItem(GEOTHERMAL_PROBE);

    // == Block entity types ======================================================
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MineFanBlockEntity>> FAN_ENTITY =
            BLOCK_ENTITIES.register("mine_fan", () -> new BlockEntityType<>(
                    MineFanBlockEntity::new, MINE_FANS.blockArray()));
    /**
     * Each block-entity type accepts only the blocks of its own family; blockArray() is read
     * inside the supplier, so the family's blocks exist by the time the type is built.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AirCoolerBlockEntity>> COOLER_ENTITY =
            BLOCK_ENTITIES.register("air_cooler", () -> new BlockEntityType<>(
                    AirCoolerBlockEntity::new, AIR_COOLERS.blockArray()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GeothermalExchangerBlockEntity>> EXCHANGER_ENTITY =
            BLOCK_ENTITIES.register("geothermal_exchanger", () -> new BlockEntityType<>(
                    GeothermalExchangerBlockEntity::new, GEO_EXCHANGERS.blockArray()));

    // == Menus ===================================================================
    public static final DeferredHolder<MenuType<?>, MenuType<FanMenu>> FAN_MENU =
            MENUS.register("mine_fan", () -> IMenuTypeExtension.create(FanMenu::new));
    /**
     * IMenuTypeExtension.create gives a menu type whose client factory also receives the extra
     * buffer, which holds the position and tier written by MineMachineBlock.openContainer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CoolerMenu>> COOLER_MENU =
            MENUS.register("air_cooler", () -> IMenuTypeExtension.create(CoolerMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<GeoMenu>> EXCHANGER_MENU =
            MENUS.register("geothermal_exchanger", () -> IMenuTypeExtension.create(GeoMenu::new));

    /**
     * Builds one tiered machine family under melnevex_tech:<id>. When the family's first tier is
     * above TierContent.HIGHEST_AVAILABLE, no blocks or items are registered and the family is
     * built empty, so its tiers() gives the creative tab nothing to list.
     */
    private static <S extends TierSpec> TierFamily<S, MineMachineBlock> family(
            String id, MineMachineBlock.Kind kind, TierTable<S> table, Tier first) {
        // The family's identifier is melnevex_tech:<id>, for example melnevex_tech:mine_fan for
        // the fans.
        TierFamily.Builder<S, MineMachineBlock> builder = TierFamily.builder(
                Identifier.fromNamespaceAndPath("melnevex_tech", id), table);
        // The tiers passed to register run from first up to HIGHEST_AVAILABLE. Each block is built
        // by the lambda with its tier and the properties from machine(), and carries the kind
        // given here.
        if (!first.isAbove(TierContent.HIGHEST_AVAILABLE)) {
            builder.register(BLOCKS, ITEMS, first, TierContent.HIGHEST_AVAILABLE,
                    (tier, props) -> new MineMachineBlock(kind, tier, props),
                    MineContent::machine);
        }
        return builder.build();
    }

    /**
     * Hardness and resistance are both 3.5, and light is 4 while LIT is true, otherwise 0. Every
     * block given these properties must have LIT in its state, as MineMachineBlock does through
     * AbstractFurnaceBlock.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0);
    }

    public MineContent(IEventBus bus) {
        // Attaching the registers to the bus is what makes the queued static entries actually
        // register.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        // Both listeners are static methods on the mod bus and run later, after the registries are
        // filled.
        bus.addListener(MineContent::capabilities);
        bus.addListener(MineContent::creative);
        VentField.install();
        GeoField.install();
        MineGameTests.install(bus);
    }

    /**
     * Each of the three machines exposes itself as a DEVICE. The fan and the cooler also give a
     * per-side power node, and the cooler and the exchanger give per-side fluid access. Calling
     * get() on the holders works here because this event fires after registration.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, FAN_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, FAN_ENTITY.get(),
                (be, side) -> be);

        event.registerBlockEntity(ElectricityCapabilities.NODE, COOLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // The cooler's fluid handler is looked up per side through fluids(side), so what a side
        // offers is decided by the block entity.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, COOLER_ENTITY.get(),
                (be, side) -> be.fluids(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, COOLER_ENTITY.get(),
                (be, side) -> be);

        // The exchanger registers no electricity node, only fluid access and the device
        // capability.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, EXCHANGER_ENTITY.get(),
                (be, side) -> be.fluids(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, EXCHANGER_ENTITY.get(),
                (be, side) -> be);
    }

    /**
     * The machines tab gets every fan tier, then every cooler tier, then the duct and the outlet.
     * The power tab gets every exchanger tier and then the probe.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Comparing resource keys with == works because resource keys are interned.
        if (event.getTabKey() == CoreCreativeTabs.MACHINES.getKey()) {
            for (TierFamily<?, MineMachineBlock> family : List.of(MINE_FANS, AIR_COOLERS)) {
                for (Tier tier : family.tiers()) {
                    // A family built empty has no tiers, so it adds nothing here; any listed tier
                    // without an item throws from orElseThrow.
                    event.accept(family.item(tier).orElseThrow().get());
                }
            }
            event.accept(VENT_DUCT_ITEM.get());
            event.accept(VENT_OUTLET_ITEM.get());
        } else if (event.getTabKey() == CoreCreativeTabs.POWER.getKey()) {
            for (Tier tier : GEO_EXCHANGERS.tiers()) {
                event.accept(GEO_EXCHANGERS.item(tier).orElseThrow().get());
            }
            event.accept(GEOTHERMAL_PROBE_ITEM.get());
        }
    }
}
