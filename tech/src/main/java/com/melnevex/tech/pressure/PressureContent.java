/*
 * Registers the pressure content with NeoForge deferred registers: three gas-machine tier ladders
 * sharing one block entity type and menu, the gas cylinder item, hull, glass and hatch blocks in
 * iron and steel ratings, and three controllers with a block entity type each. Static fields run
 * in declaration order, so each ladder and block is registered before the block entity suppliers
 * that read it. The constructor attaches all four registers to the mod bus and adds the capability
 * and creative-tab listeners. At registry time the block entity suppliers resolve the registered
 * blocks, and capability registration then attaches item, power and device handlers to every type.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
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

/**
 * The pressure registry: the gas machines, the gas cylinder, and the hull blocks with their
 * controllers.
 *
 * <p>The machines are the three {@link GasMachine}s as tier ladders. The cylinder carries its gas
 * in the {@link CoreEnvironment#BREATHING_GAS} component.
 */
@Mod("melnevex_tech")
public final class PressureContent {
    /**
     * All four registers use the "melnevex_tech" namespace and hold their entries until the
     * constructor calls register(bus).
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");

    // -- Gas machines: a tier ladder per machine, all sharing one block entity and one menu -------

    /**
     * One registered ladder per {@link GasMachine}. All three families share the same
     * {@link GasMachineBlockEntity} and {@link #GAS_MACHINE_MENU}, so the block entity type
     * is built from every ladder's blocks.
     */
    public static final TierFamily<GasMachineTier, GasMachineBlock> COMPRESSORS = build(GasMachine.COMPRESSOR);
    /**
     * Each build call registers that machine's whole ladder of blocks and items into BLOCKS and
     * ITEMS while the class initializes.
     */
    public static final TierFamily<GasMachineTier, GasMachineBlock> AIR_SEPARATORS = build(GasMachine.AIR_SEPARATOR);
    public static final TierFamily<GasMachineTier, GasMachineBlock> GAS_BLENDERS = build(GasMachine.GAS_BLENDER);

    /**
     * The supplier runs only when the block entity registry fills, so blockArray() sees the
     * ladders' registered blocks; flatMap joins the three arrays into one valid-block list, and a
     * new GasMachine whose family is left out of this Stream would have blocks with no block
     * entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GasMachineBlockEntity>> GAS_MACHINE_ENTITY =
            BLOCK_ENTITIES.register("gas_machine", () -> new BlockEntityType<>(
                    GasMachineBlockEntity::new,
                    Stream.of(COMPRESSORS, AIR_SEPARATORS, GAS_BLENDERS)
                            .flatMap(family -> Stream.of(family.blockArray()))
                            .toArray(Block[]::new)));

    /**
     * IMenuTypeExtension.create builds a menu type whose client-side factory also receives the
     * extra buffer the server writes when opening it, so GasMachineMenu::new must take that
     * buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GasMachineMenu>> GAS_MACHINE_MENU =
            MENUS.register("gas_machine", () -> IMenuTypeExtension.create(GasMachineMenu::new));

    // -- Gas cylinder -------------------------------------------------------------------------------

    public static final DeferredItem<GasCylinderItem> GAS_CYLINDER =
            ITEMS.registerItem("gas_cylinder", GasCylinderItem::new,
                    p -> p.stacksTo(1).component(CoreEnvironment.BREATHING_GAS, GasCylinderItem.EMPTY));

    // -- Pressure hulls, rated in atmospheres -------------------------------------------------------

    public static final double IRON_ATM = 30.0;
    /**
     * IRON_ATM rates the plain hull, hull glass and plain hatch; STEEL_ATM rates the steel hull
     * and steel hatch, so changing either value rerates every block built with it.
     */
    public static final double STEEL_ATM = 80.0;

    /**
     * Iron pieces use hardness 5 and steel pieces 8, while hull() keeps blast resistance at 12 for
     * both.
     */
    public static final DeferredBlock<HullBlock> PRESSURE_HULL =
            BLOCKS.registerBlock("pressure_hull", p -> new HullBlock(IRON_ATM, p),
                    () -> hull(MapColor.METAL, 5.0f));

    public static final DeferredBlock<HullBlock> STEEL_PRESSURE_HULL =
            BLOCKS.registerBlock("steel_pressure_hull", p -> new HullBlock(STEEL_ATM, p),
                    () -> hull(MapColor.COLOR_LIGHT_GRAY, 8.0f));

    /**
     * noOcclusion lets neighbouring faces render through the glass, and the three false predicates
     * stop mob spawns on it, redstone conduction through it and suffocation inside it.
     */
    public static final DeferredBlock<HullBlock.Glass> HULL_GLASS =
            BLOCKS.registerBlock("hull_glass", p -> new HullBlock.Glass(IRON_ATM, p),
                    () -> hull(MapColor.NONE, 5.0f).sound(SoundType.GLASS).noOcclusion()
                            .isValidSpawn((state, level, pos, type) -> false)
                            .isRedstoneConductor((s, g, pos) -> false)
                            .isSuffocating((s, g, pos) -> false));

    // -- Hatches ------------------------------------------------------------------------------------

    public static final DeferredBlock<HatchBlock> HATCH =
            BLOCKS.registerBlock("hatch", p -> new HatchBlock(IRON_ATM, p),
                    () -> hull(MapColor.METAL, 5.0f)
                            .noOcclusion().isValidSpawn((state, level, pos, type) -> false));

    /**
     * Hatches drop occlusion and spawning like glass but keep the default redstone conduction and
     * suffocation, since only the glass overrides those.
     */
    public static final DeferredBlock<HatchBlock> STEEL_HATCH =
            BLOCKS.registerBlock("steel_hatch", p -> new HatchBlock(STEEL_ATM, p),
                    () -> hull(MapColor.COLOR_LIGHT_GRAY, 8.0f)
                            .noOcclusion().isValidSpawn((state, level, pos, type) -> false));

    // -- The three controllers, one block per kind --------------------------------------------------

    public static final DeferredBlock<HullControllerBlock> HABITAT_CONTROLLER =
            controller(HullControllerBlock.Kind.HABITAT);

    /**
     * controller() registers each block under its Kind's id, so each Kind needs a distinct id.
     */
    public static final DeferredBlock<HullControllerBlock> CHAMBER_CONTROLLER =
            controller(HullControllerBlock.Kind.CHAMBER);

    public static final DeferredBlock<HullControllerBlock> AIRLOCK_CONTROLLER =
            controller(HullControllerBlock.Kind.AIRLOCK);

    // -- Items --------------------------------------------------------------------------------------

    public static final DeferredItem<BlockItem> PRESSURE_HULL_ITEM = ITEMS.registerSimpleBlockItem(PRESSURE_HULL);
    /**
     * Each hull piece gets a plain BlockItem under the block's own name; hullBlocks() and the
     * creative list repeat this set of eight, so a new hull piece must be added in all three
     * places.
     */
    public static final DeferredItem<BlockItem> STEEL_PRESSURE_HULL_ITEM = ITEMS.registerSimpleBlockItem(STEEL_PRESSURE_HULL);
    public static final DeferredItem<BlockItem> HULL_GLASS_ITEM = ITEMS.registerSimpleBlockItem(HULL_GLASS);
    public static final DeferredItem<BlockItem> HATCH_ITEM = ITEMS.registerSimpleBlockItem(HATCH);
    public static final DeferredItem<BlockItem> STEEL_HATCH_ITEM = ITEMS.registerSimpleBlockItem(STEEL_HATCH);
    public static final DeferredItem<BlockItem> HABITAT_CONTROLLER_ITEM = ITEMS.registerSimpleBlockItem(HABITAT_CONTROLLER);
    public static final DeferredItem<BlockItem> CHAMBER_CONTROLLER_ITEM = ITEMS.registerSimpleBlockItem(CHAMBER_CONTROLLER);
    public static final DeferredItem<BlockItem> AIRLOCK_CONTROLLER_ITEM = ITEMS.registerSimpleBlockItem(AIRLOCK_CONTROLLER);

    // -- Block entities and menus -------------------------------------------------------------------

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatBlockEntity>> HABITAT_ENTITY =
            BLOCK_ENTITIES.register("habitat_controller", () -> new BlockEntityType<>(
                    HabitatBlockEntity::new, HABITAT_CONTROLLER.get()));

    /**
     * Unlike the gas machines, each controller kind has its own block entity type bound to exactly
     * one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChamberBlockEntity>> CHAMBER_ENTITY =
            BLOCK_ENTITIES.register("chamber_controller", () -> new BlockEntityType<>(
                    ChamberBlockEntity::new, CHAMBER_CONTROLLER.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AirlockBlockEntity>> AIRLOCK_ENTITY =
            BLOCK_ENTITIES.register("airlock_controller", () -> new BlockEntityType<>(
                    AirlockBlockEntity::new, AIRLOCK_CONTROLLER.get()));

    /** One menu type for all three controllers. */
    public static final DeferredHolder<MenuType<?>, MenuType<HullControllerMenu>> CONTROLLER_MENU =
            MENUS.register("hull_controller", () -> IMenuTypeExtension.create(HullControllerMenu::new));

    /** The hull blocks, hatches and controllers included. */
    public static List<DeferredBlock<? extends Block>> hullBlocks() {
        // List.of returns an immutable list in this fixed order.
        return List.of(
                PRESSURE_HULL, STEEL_PRESSURE_HULL, HULL_GLASS,
                HATCH, STEEL_HATCH,
                HABITAT_CONTROLLER, CHAMBER_CONTROLLER, AIRLOCK_CONTROLLER);
    }

    /**
     * NeoForge passes the mod event bus here; the registers must be attached before the registry
     * events fire, or none of the entries above are created.
     */
    public PressureContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        bus.addListener(PressureContent::capabilities);
        bus.addListener(PressureContent::creative);
        PressureZones.install();
        PressureGameTests.install(bus);
    }

    /** The registered ladder for a machine. */
    public static TierFamily<GasMachineTier, GasMachineBlock> family(GasMachine machine) {
        // A switch expression over an enum with no default must cover every constant, so a new
        // GasMachine without a case here fails to compile.
        return switch (machine) {
            case COMPRESSOR -> COMPRESSORS;
            case AIR_SEPARATOR -> AIR_SEPARATORS;
            case GAS_BLENDER -> GAS_BLENDERS;
        };
    }

    private static TierFamily<GasMachineTier, GasMachineBlock> build(GasMachine machine) {
        // The ladder's id comes from machine.id(), and its tiers run from machine.first() up to
        // TierContent.HIGHEST_AVAILABLE; each tier's block is built from this machine and tier
        // with properties from machineProperties().
        return TierFamily.builder(
                        Identifier.fromNamespaceAndPath("melnevex_tech", machine.id()),
                        machine.table())
                .register(BLOCKS, ITEMS, machine.first(), TierContent.HIGHEST_AVAILABLE,
                        (tier, p) -> new GasMachineBlock(machine, tier, p),
                        PressureContent::machineProperties)
                .build();
    }

    private static DeferredBlock<HullControllerBlock> controller(HullControllerBlock.Kind kind) {
        // lightLevel reads LIT from the block state, giving 6 when lit and 1 otherwise; getValue
        // throws if HullControllerBlock's states lack that property.
        return BLOCKS.registerBlock(kind.id(), p -> new HullControllerBlock(kind, p),
                () -> hull(MapColor.COLOR_LIGHT_GRAY, 8.0f)
                        .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 6 : 1));
    }

    /**
     * Blast resistance is 12 at every strength, and BLOCK stops pistons from moving hull
     * pieces.
     */
    private static BlockBehaviour.Properties hull(MapColor color, float strength) {
        return BlockBehaviour.Properties.of().mapColor(color)
                .strength(strength, 12.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                .pushReaction(PushReaction.BLOCK);
    }

    private static BlockBehaviour.Properties machineProperties() {
        // The one-argument strength sets hardness and blast resistance both to 3.5, and lit
        // machines emit light 4, unlit ones 0.
        return BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Machines and controllers each expose items, a power node and a bus device on every side.
        event.registerBlockEntity(Capabilities.Item.BLOCK, GAS_MACHINE_ENTITY.get(),
                (be, side) -> be.items(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, GAS_MACHINE_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // The block entity itself serves as the bus device and the side is ignored, so every face
        // reaches the same device.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, GAS_MACHINE_ENTITY.get(),
                (be, side) -> be);

        // One loop covers all three controller types because the wildcard bound on
        // HullControllerBlockEntity supplies items, powerTerminal and the device for each.
        for (DeferredHolder<BlockEntityType<?>, ? extends BlockEntityType<? extends HullControllerBlockEntity>>
                type : List.of(HABITAT_ENTITY, CHAMBER_ENTITY, AIRLOCK_ENTITY)) {
            event.registerBlockEntity(Capabilities.Item.BLOCK, type.get(), (be, side) -> be.items(side));
            event.registerBlockEntity(ElectricityCapabilities.NODE, type.get(), (be, side) -> be.powerTerminal(side));
            event.registerBlockEntity(DeviceCapabilities.DEVICE, type.get(), (be, side) -> be);
        }
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other creative tab returns here and receives none of these entries.
        if (event.getTabKey() != CoreCreativeTabs.POWER.getKey()) return;
        for (GasMachine machine : GasMachine.values()) {
            TierFamily<GasMachineTier, GasMachineBlock> family = family(machine);
            // orElseThrow fails the tab build if any tier in a ladder has no item registered.
            for (Tier tier : family.tiers()) event.accept(family.item(tier).orElseThrow().get());
        }
        // The empty cylinder goes in first, followed by four pre-filled variants.
        event.accept(GAS_CYLINDER.get());
        GasCylinderItem cylinder = GAS_CYLINDER.get();
        for (GasMix.Gas gas : List.of(GasMix.Gas.AIR, GasMix.Gas.OXYGEN, GasMix.Gas.NITROGEN, GasMix.Gas.HELIUM)) {
            // Each variant comes from filled() with the amount 200.0 for its gas.
            event.accept(cylinder.filled(gas, 200.0));
        }
        // Hull items come last, in the same order as hullBlocks().
        for (DeferredItem<BlockItem> item : List.of(
                PRESSURE_HULL_ITEM, STEEL_PRESSURE_HULL_ITEM, HULL_GLASS_ITEM,
                HATCH_ITEM, STEEL_HATCH_ITEM,
                HABITAT_CONTROLLER_ITEM, CHAMBER_CONTROLLER_ITEM, AIRLOCK_CONTROLLER_ITEM)) {
            event.accept(item.get());
        }
    }
}
