/*
 * Registers the fixed screens that the screen-capture tool photographs. Each helper hands
 * `ScreenCapture` a name and a factory that builds a real menu and screen for the capturing
 * player. The factory fills the menu's containers with sample stacks and its `SimpleContainerData`
 * with hand-picked numbers. Most screens take their values from `values` or from a helper that
 * pads or lays out the data the way that menu expects. Only the names, stacks and numbers are
 * fixed at registration. The menus, containers and screens are built inside the lambdas, each time
 * a capture asks for one.
 */
package com.melnevex.tech.client.dev;

import com.melnevex.core.CoreItems;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.nature.CoreNature;
import com.melnevex.tech.client.CoalMetalFormerScreen;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkProbeItem;
import com.melnevex.tech.computer.parts.ChassisPartsMenu;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.computer.parts.client.ChassisPartsScreen;
import com.melnevex.tech.computer.rack.ChassisItem;
import com.melnevex.tech.computer.rack.RackContent;
import com.melnevex.tech.computer.rack.ServerRackMenu;
import com.melnevex.tech.computer.rack.client.ServerRackScreen;
import com.melnevex.tech.electricity.BatteryBankMenu;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.CoalGeneratorMenu;
import com.melnevex.tech.electricity.client.BatteryBankScreen;
import com.melnevex.tech.electricity.client.CoalGeneratorScreen;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.ElectronicsFrameMenu;
import com.melnevex.tech.electronics.MicrocontrollerItem;
import com.melnevex.tech.electronics.SmallElectronicsLabMenu;
import com.melnevex.tech.electronics.client.ElectronicsFrameScreen;
import com.melnevex.tech.electronics.client.SmallElectronicsLabScreen;
import com.melnevex.tech.logistics.AssemblerMenu;
import com.melnevex.tech.logistics.FluidTankMenu;
import com.melnevex.tech.logistics.ItemControllerMenu;
import com.melnevex.tech.logistics.ItemTankMenu;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.logistics.client.AssemblerScreen;
import com.melnevex.tech.logistics.client.FluidTankScreen;
import com.melnevex.tech.logistics.client.ItemControllerScreen;
import com.melnevex.tech.logistics.client.ItemTankScreen;
import com.melnevex.tech.machine.CoalMetalFormerMenu;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.machine.furnace.ElectricFurnaceMenu;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.machine.furnace.FurnaceTier;
import com.melnevex.tech.machine.furnace.client.ElectricFurnaceScreen;
import com.melnevex.tech.reality.DimensionCreatorMenu;
import com.melnevex.tech.reality.GatewayMenu;
import com.melnevex.tech.reality.MatterPrinterMenu;
import com.melnevex.tech.reality.RealityContent;
import com.melnevex.tech.reality.WorldCoreItem;
import com.melnevex.tech.reality.ZoneProjectorMenu;
import com.melnevex.tech.reality.client.DimensionCreatorScreen;
import com.melnevex.tech.reality.client.GatewayScreen;
import com.melnevex.tech.reality.client.MatterPrinterScreen;
import com.melnevex.tech.reality.client.ZoneProjectorScreen;
import com.melnevex.tech.steam.BoilerMenu;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.steam.SteamMenu;
import com.melnevex.tech.steam.client.BoilerScreen;
import com.melnevex.tech.steam.client.SteamTurbineScreen;
import com.melnevex.tech.steam.client.WaterPumpScreen;
import com.melnevex.tech.travel.lift.LiftMenu;
import com.melnevex.tech.travel.lift.LiftStoreMenu;
import com.melnevex.tech.travel.lift.client.LiftScreen;
import com.melnevex.tech.travel.lift.client.LiftStoreScreen;
import com.melnevex.tech.workshop.MachineWorkshopMenu;
import com.melnevex.tech.workshop.client.MachineWorkshopScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Registers the sample screens that are captured as screenshots. */
public final class CaptureShots {
    /**
     * Holds only static registration helpers, so it is never instantiated.
     */
    private CaptureShots() {
    }

    /**
     * Registers every capture in sequence. Each call stores a name with a player-to-screen factory
     * (or a chat line list) in `ScreenCapture`, and the screens are built later from those
     * factories. The helpers keep no static state, so their order here only sets the order of
     * registration.
     */
    public static void registerAll() {
        // coal generator — supplying, charging, reserve, no fuel
        generator("coal_generator_supplying", () -> new ItemStack(Items.COAL, 23),
                1_100, 1_600, 24_000, 3_150, 61, 96, 1);
        // The same seven-value layout as the supplying shot, here with a full stack of coal
        // blocks; `generator` copies the values into a container sized by
        // `CoalGeneratorBlockEntity.DATA_COUNT`.
        generator("coal_generator_charging", () -> new ItemStack(Items.COAL_BLOCK, 64),
                12_400, 16_000, 24_000, 0, 42, 96, 1);
        // `ItemStack.EMPTY` leaves the single fuel slot empty, while the data still reports stored
        // energy.
        generator("coal_generator_reserve", () -> ItemStack.EMPTY,
                0, 1_600, 23_800, 1_200, 17, 96, 0);
        // All values are zero except the sixth, which is 96 in all four generator shots.
        generator("coal_generator_no_fuel", () -> ItemStack.EMPTY,
                0, 0, 0, 0, 0, 96, 0);

        // Electric Furnace T1 — smelting, no power, idle
        furnace("electric_furnace_1_smelting",
                () -> new ItemStack(Items.RAW_IRON, 12),
                () -> new ItemStack(Items.IRON_INGOT, 3), 104, 160, 0, 400, 80, 80, 1, 1);
        // `furnace` also copies the first value, 40, into lane 0's progress. With no output stack
        // the output slot stays empty.
        furnace("electric_furnace_1_no_power",
                () -> new ItemStack(Items.RAW_COPPER, 30),
                () -> ItemStack.EMPTY, 40, 160, 1, 0, 0, 80, 0, 1);
        // Both slots empty and a first value of 0, so lane 0's progress is 0 as well.
        furnace("electric_furnace_1_idle",
                () -> ItemStack.EMPTY, () -> ItemStack.EMPTY, 0, 160, 2, 0, 80, 80, 1, 0);

        // Each group helper registers its own shots from local values only, so none depends on
        // another having run.
        blueprints();
        tanks();
        controllers();
        assemblers();
        steam();
        battery();
        reality();
        creator();
        gateway();
        workshop();
        former();
        frame();
        racks();
        lifts();

        // field guides — whole-screen pages
        ScreenCapture.registerWhole("field_guide_1_steam",
                player -> new DocumentationScreen(null, "steam"));
        // A second whole-screen guide page; `registerWhole` is used instead of `register`, as for
        // the other guide pages.
        ScreenCapture.registerWhole("field_guide_2_workshop",
                player -> new DocumentationScreen(null, "workshop"));

        // network probe: a cable's device list, and a terminal's
        probe();

        TerminalShots.registerAll();

        // furnace with its output full
        furnace("electric_furnace_1_output_full",
                () -> new ItemStack(Items.SAND, 20),
                () -> new ItemStack(Items.GLASS, 64), 0, 160, 3, 0, 80, 80, 1, 0);

        // The multi-lane tier shots come last; they share `furnaceScreen` with the single-lane
        // `furnace` helper.
        furnaceTiers();
    }

    /** A SimpleContainerData from a fixed property list, in order. */
    private static SimpleContainerData values(int... data) {
        // The container is sized to exactly the number of arguments, so a menu that reads past
        // that count would index beyond it. Callers pass as many values as the menu reads.
        SimpleContainerData values = new SimpleContainerData(data.length);
        // Copies in argument order, so the nth argument becomes property n.
        for (int i = 0; i < data.length; i++) values.set(i, data[i]);
        return values;
    }

    // storage tanks — item and fluid, online, offline, empty
    private static void tanks() {
        // The count after the entry list (5) equals the number of entries. The offline and empty
        // shots keep that match with 2 and 0.
        ScreenCapture.register("item_tank_1_online", player -> new ItemTankScreen(
                new ItemTankMenu(9010, List.of(
                        new ItemTankMenu.Entry(new ItemStack(Items.RAW_IRON), 21),
                        new ItemTankMenu.Entry(new ItemStack(Items.IRON_INGOT), 12),
                        new ItemTankMenu.Entry(new ItemStack(Items.COBBLESTONE), 8),
                        new ItemTankMenu.Entry(new ItemStack(Items.RAW_COPPER), 4),
                        new ItemTankMenu.Entry(new ItemStack(Items.COAL), 3)), 5,
                        values(1, 48, 64, 4, 1, 10)),
                player.getInventory(), Component.translatable("block.melnevex_tech.item_tank_1")));
        // Same screen and title as the online shot, with a first data value of 0 instead of 1 and
        // a shorter two-entry list.
        ScreenCapture.register("item_tank_1_offline", player -> new ItemTankScreen(
                new ItemTankMenu(9011, List.of(
                        new ItemTankMenu.Entry(new ItemStack(Items.WHEAT), 16),
                        new ItemTankMenu.Entry(new ItemStack(Items.CARROT), 9)), 2,
                        values(0, 25, 32, 2, 0, 5)),
                player.getInventory(), Component.translatable("block.melnevex_tech.item_tank_1")));
        // An empty list with a count of 0 shows the tank with nothing stored.
        ScreenCapture.register("item_tank_1_empty", player -> new ItemTankScreen(
                new ItemTankMenu(9012, List.of(), 0, values(1, 0, 16, 1, 1, 2)),
                player.getInventory(), Component.translatable("block.melnevex_tech.item_tank_1")));
        // The fluid tank's menu takes its entries without a separate count argument, unlike the
        // item tank's.
        ScreenCapture.register("fluid_tank_1_water", player -> new FluidTankScreen(
                new FluidTankMenu(9013, List.of(
                        new FluidTankMenu.Entry(Component.translatable("block.minecraft.water"), 1, 41_250)),
                        values(1, 41, 64, 4, 1, 10)),
                player.getInventory(), Component.translatable("block.melnevex_tech.fluid_tank_1")));
        ScreenCapture.register("fluid_tank_1_offline", player -> new FluidTankScreen(
                new FluidTankMenu(9014, List.of(
                        new FluidTankMenu.Entry(Component.translatable("block.minecraft.lava"), 2, 9_000)),
                        values(0, 9, 32, 2, 0, 5)),
                player.getInventory(), Component.translatable("block.melnevex_tech.fluid_tank_1")));
        // An empty entry list, with the same six-value shape as the other fluid tank shots.
        ScreenCapture.register("fluid_tank_1_empty", player -> new FluidTankScreen(
                new FluidTankMenu(9015, List.of(), values(1, 0, 16, 1, 1, 2)),
                player.getInventory(), Component.translatable("block.melnevex_tech.fluid_tank_1")));
    }

    // item controller routing screen: moving (2 routes), no pipes, no power;
    // then the fluid controller moving water from the tank into the boiler
    private static void controllers() {
        // Menu ids 9020 to 9023 keep the four controller shots distinct from each other. The
        // moving shot lists four shown endpoints and two routes that refer to endpoints by name.
        ScreenCapture.register("item_controller_1_moving", player -> new ItemControllerScreen(
                new ItemControllerMenu(9020, List.of(
                        new ItemControllerMenu.Shown(new ItemStack(Items.BARREL), "Storage", true),
                        new ItemControllerMenu.Shown(new ItemStack(Items.CHEST), "input", false),
                        new ItemControllerMenu.Shown(
                                new ItemStack(FactoryContent.ELECTRIC_FURNACE_1_ITEM.get()), "furnace", false),
                        new ItemControllerMenu.Shown(new ItemStack(Items.HOPPER), "9f3a21c4", false)),
                        List.of(
                                new ItemControllerMenu.ShownRoute("input", "furnace", "#c:ores", 4),
                                new ItemControllerMenu.ShownRoute("furnace", "storage", "", 8)),
                        values(0, 45, 14, 16, 1, 4, 2, 30)),
                player.getInventory(), Component.translatable("block.melnevex_tech.item_controller_1")));
        // Empty endpoint and route lists, with the first data value 2 instead of the 0 used while
        // moving.
        ScreenCapture.register("item_controller_1_no_pipes", player -> new ItemControllerScreen(
                new ItemControllerMenu(9021, List.of(), List.of(),
                        values(2, 5, 16, 16, 1, 0, 0, 0)),
                player.getInventory(), Component.translatable("block.melnevex_tech.item_controller_1")));
        // One shown endpoint and no routes, with a first data value of 3.
        ScreenCapture.register("item_controller_1_no_power", player -> new ItemControllerScreen(
                new ItemControllerMenu(9022, List.of(
                        new ItemControllerMenu.Shown(new ItemStack(Items.CHEST), "input", false)),
                        List.of(), values(3, 0, 0, 16, 0, 1, 0, 0)),
                player.getInventory(), Component.translatable("block.melnevex_tech.item_controller_1")));
        // The fluid controller reuses `ItemControllerMenu` and `ItemControllerScreen`. The extra
        // first argument, `FLUID_CONTROLLER_MENU`, selects the fluid menu type, and its single
        // route filters by a fluid id with an amount of 500.
        ScreenCapture.register("fluid_controller_1_moving", player -> new ItemControllerScreen(
                new ItemControllerMenu(LogisticsContent.FLUID_CONTROLLER_MENU.get(), 9023,
                        List.of(
                                new ItemControllerMenu.Shown(
                                        new ItemStack(LogisticsContent.FLUID_TANK_1_ITEM.get()), "Storage", true),
                                new ItemControllerMenu.Shown(
                                        new ItemStack(SteamContent.BOILER_1_ITEM.get()), "boiler", false),
                                new ItemControllerMenu.Shown(
                                        new ItemStack(SteamContent.WATER_PUMP_1_ITEM.get()), "3c7e19a0", false)),
                        List.of(new ItemControllerMenu.ShownRoute("storage", "boiler", "minecraft:water", 500)),
                        values(0, 30, 36, 40, 1, 3, 1, 900)),
                player.getInventory(), Component.translatable("block.melnevex_tech.fluid_controller_1")));
    }

    // assembler: crafting a wooden pickaxe, and without storage
    private static void assemblers() {
        // The pickaxe's numeric registry id is looked up once, at registration, and captured by
        // the lambda. The menu receives the item only as this int, in the last data slot.
        int pickaxe = BuiltInRegistries.ITEM.getId(Items.WOODEN_PICKAXE);
        ScreenCapture.register("assembler_1_crafting", player -> new AssemblerScreen(
                new AssemblerMenu(9025, values(0, 21, 14, 16, 1, 2, 9, pickaxe),
                        ContainerLevelAccess.NULL),
                player.getInventory(), Component.translatable("block.melnevex_tech.assembler_1")));
        // The same eight-value layout with the last two values 0, so no recipe item id is passed.
        ScreenCapture.register("assembler_1_no_storage", player -> new AssemblerScreen(
                new AssemblerMenu(9026, values(2, 5, 16, 16, 1, 0, 0, 0),
                        ContainerLevelAccess.NULL),
                player.getInventory(), Component.translatable("block.melnevex_tech.assembler_1")));
    }

    // server racks: a running rack (a renamed valve chassis and two transistor
    // chassis), and one switched off
    private static void racks() {
        // Bays 0, 2 and 3 are filled and bay 1 is left empty, matching the four-slot rack
        // container.
        ScreenCapture.register("server_rack_1_running", player -> {
            SimpleContainer bays = new SimpleContainer(4);
            ItemStack web = new ItemStack(RackContent.VALVE_CHASSIS.get());
            // A custom name component makes the valve chassis appear under that name instead of
            // its default item name.
            web.set(DataComponents.CUSTOM_NAME, Component.literal("Web server"));
            bays.setItem(0, web);
            bays.setItem(2, new ItemStack(PartsContent.TRANSISTOR_CHASSIS.get()));
            bays.setItem(3, new ItemStack(PartsContent.TRANSISTOR_CHASSIS.get()));
            // The thirteen data values are copied in order. The last constructor argument is
            // passed as null in both rack shots.
            return new ServerRackScreen(new ServerRackMenu(9070, player.getInventory(), bays,
                    values(2, 2, 2, 2, 236, 88, 96, 1, 1, 1, 1, 1, 7), null),
                    player.getInventory(), Component.translatable("block.melnevex_tech.server_rack"));
        });
        // Same rack with only bays 0 and 2 filled and a different data row; the title component is
        // unchanged.
        ScreenCapture.register("server_rack_2_switched_off", player -> {
            SimpleContainer bays = new SimpleContainer(4);
            bays.setItem(0, new ItemStack(RackContent.VALVE_CHASSIS.get()));
            bays.setItem(2, new ItemStack(PartsContent.TRANSISTOR_CHASSIS.get()));
            return new ServerRackScreen(new ServerRackMenu(9071, player.getInventory(), bays,
                    values(1, 1, 2, 0, 12, 61, 96, 1, 0, 0, 1, 0, 3), null),
                    player.getInventory(), Component.translatable("block.melnevex_tech.server_rack"));
        });
    }

    // matter printer printing and without power; zone projector in a farm and
    // with no rules
    private static void reality() {
        ScreenCapture.register("reality_1_printer_printing", player -> {
            // Builds a store of 18 `BUFFER` slots from `nCopies`, with a no-op change callback
            // because nothing reacts to edits in a capture.
            MachineSlots store = new MachineSlots(() -> {},
                    Collections.nCopies(18, MachineSlots.Role.BUFFER).toArray(new MachineSlots.Role[0]));
            // Only slots 0, 1, 2, 6 and 7 are filled; the rest stay empty so the grid shows gaps.
            store.setStack(0, new ItemStack(Items.STONE_BRICKS, 64));
            store.setStack(1, new ItemStack(Items.STONE_BRICKS, 41));
            store.setStack(2, new ItemStack(Items.GLASS, 23));
            store.setStack(6, new ItemStack(Items.RAW_IRON, 17));
            store.setStack(7, new ItemStack(Items.COBBLESTONE, 64));
            return new MatterPrinterScreen(new MatterPrinterMenu(9060, player.getInventory(),
                    store, values(1, 21_400, 30_000, 1, 124, 37, 0b1_1110_1011, 20, 0), BlockPos.ZERO),
                    player.getInventory(), Component.translatable("block.melnevex_tech.matter_printer"));
        });
        // The no-power printer is given a null store instead of a `MachineSlots` instance.
        ScreenCapture.register("reality_2_printer_no_power", player -> new MatterPrinterScreen(
                new MatterPrinterMenu(9061, player.getInventory(), null,
                        values(2, 0, 30_000, 0, 0, 0, 0, 50, 0), BlockPos.ZERO),
                player.getInventory(), Component.translatable("block.melnevex_tech.matter_printer")));
        // Both zone projector shots use a nine-value row and pass null as the last constructor
        // argument.
        ScreenCapture.register("reality_3_zone_farm_at_night", player -> new ZoneProjectorScreen(
                new ZoneProjectorMenu(9062, values(0, 14_200, 20_000, 1, 10, 3, 1, 0, 424),
                        BlockPos.ZERO, null),
                player.getInventory(), Component.translatable("block.melnevex_tech.zone_projector")));
        ScreenCapture.register("reality_4_zone_no_rules", player -> new ZoneProjectorScreen(
                new ZoneProjectorMenu(9063, values(1, 20_000, 20_000, 1, 8, 0, 0, 0, 0),
                        BlockPos.ZERO, null),
                player.getInventory(), Component.translatable("block.melnevex_tech.zone_projector")));
    }

    // dimension creator — planet charging, pocket ready, no core, island without power
    private static void creator() {
        // Delegates to the `creator` overload below, which builds the core slot from the tier.
        // Each row has sixteen values.
        creator("creator_1_planet_charging", WorldCoreItem.Tier.PLANET,
                values(2, 18_400, 20_000, 1, 256, 256, 2, 0, 35, 1024, 0x1AF, 0xF00, 1, 3, 5, 15));
        creator("creator_2_pocket_ready", WorldCoreItem.Tier.POCKET,
                values(1, 20_000, 20_000, 1, 1, 1, 2, 3, 20, 4, 0, 0, 0, 0, 1, 7));
        // A null tier leaves the core slot empty.
        creator("creator_3_no_core", null,
                values(0, 20_000, 20_000, 1, 0, 1, 2, 3, 20, 4, 0, 0, 0, 0, 0, 6));
        creator("creator_4_island_no_power", WorldCoreItem.Tier.ISLAND,
                values(3, 0, 20_000, 0, 16, 16, 4, 4, 65, 64, 22, 0, 1, 1, 3, 13));
    }

    // gateway — open, charging, closed, broken frame
    private static void gateway() {
        // The world name is passed to the menu as a string beside the data row.
        gateway("gateway_1_open", "terra_3", values(3, 17_600, 20_000, 1, 1, 1, 120, 1, 15));
        gateway("gateway_2_charging", "archipelago_4", values(2, 6_300, 20_000, 1, 1, 0, 0, 1, 15));
        // The closed shot passes an empty world name.
        gateway("gateway_3_closed", "", values(1, 20_000, 20_000, 1, 1, 0, 0, 0, 7));
        gateway("gateway_4_frame_broken", "terra_3", values(0, 20_000, 20_000, 1, 0, 0, 0, 1, 14));
    }

    /**
     * The data container is created once, when `gateway` is called, and the lambda reuses that
     * same instance for every screen it builds.
     */
    private static void gateway(String name, String world, SimpleContainerData data) {
        ScreenCapture.register(name, player -> new GatewayScreen(
                new GatewayMenu(9080, data, BlockPos.ZERO, world, null),
                player.getInventory(), Component.translatable("block.melnevex_tech.gateway")));
    }

    /** A dimension creator shot; a null tier leaves the core slot empty. */
    private static void creator(String name, WorldCoreItem.Tier tier, SimpleContainerData data) {
        // Like `gateway`, this captures one data container per shot and reuses it across screen
        // builds, while the core slot is rebuilt each time.
        ScreenCapture.register(name, player -> {
            // A single `UPGRADE` slot, with a no-op change callback, holds the world core.
            MachineSlots core = new MachineSlots(() -> {}, MachineSlots.Role.UPGRADE);
            if (tier != null) {
                // Picks the core item by the tier's ordinal, so `WORLD_CORES` must list its
                // entries in the `Tier` declaration order. For example `PLANET` maps to whichever
                // entry sits at its ordinal.
                core.setStack(0, new ItemStack(RealityContent.WORLD_CORES.get(tier.ordinal()).get()));
            }
            return new DimensionCreatorScreen(new DimensionCreatorMenu(9070, player.getInventory(), core, data,
                    BlockPos.ZERO),
                    player.getInventory(), Component.translatable("block.melnevex_tech.dimension_creator"));
        });
    }

    // battery bank — charging, supplying, full, empty, disconnected
    private static void battery() {
        // Each row gives status, stored, input, output and link. `battery` inserts the fixed
        // 20_000 capacity as the third value, so this shot's data is 0, 6_230, 20_000, 480, 0, 1.
        battery("battery_bank_1_charging", 0, 6_230, 480, 0, 1);
        battery("battery_bank_2_supplying", 1, 14_870, 0, 612, 2);
        battery("battery_bank_3_full", 2, 20_000, 0, 0, 1);
        battery("battery_bank_4_empty", 4, 0, 0, 0, 2);
        // A nonzero stored value with a link of 0 gives the disconnected shot.
        battery("battery_bank_5_no_wire", 5, 3_400, 0, 0, 0);
    }

    /**
     * Fixes capacity at 20_000 for every bank shot, so stored values above 20_000 would exceed it.
     * The bank shots keep stored between 0 and 20_000.
     */
    private static void battery(String name, int status, int stored, int in, int out, int link) {
        ScreenCapture.register(name, player -> new BatteryBankScreen(
                new BatteryBankMenu(9050, values(status, stored, 20_000, in, out, link),
                        ContainerLevelAccess.NULL),
                player.getInventory(), Component.translatable("block.melnevex_tech.battery_bank_1")));
    }

    // machine workshop: the grid filled with plates, gears, wire and rubber,
    // a turbine in the result slot; and the empty workshop
    private static void workshop() {
        // The sixteen-slot grid is filled from a three-row, five-column pattern into slots 0 to
        // 14, and slot 15 takes the result.
        ScreenCapture.register("machine_workshop_ready", player -> {
            SimpleContainer grid = new SimpleContainer(16);
            // Each character selects a stack: `P`, `G` and `W` by name, and any other character
            // (here `K`) falls to the default rubber stack.
            String[] pattern = {"PGPGP", "WGKGW", "PPPPP"};
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 5; col++) {
                    // Maps row and column to a slot index row-major. For example, row 1, column 2
                    // gives 7, which is `K` in `WGKGW` and so rubber.
                    int i = row * 5 + col;
                    ItemStack stack = switch (pattern[row].charAt(col)) {
                        case 'P' -> new ItemStack(CoreItems.IRON_PLATE.get(), 4);
                        case 'G' -> new ItemStack(CoreItems.IRON_GEAR.get(), 2);
                        case 'W' -> new ItemStack(CoreItems.COPPER_WIRE.get(), 8);
                        default -> new ItemStack(CoreNature.RUBBER.get(), 3);
                    };
                    grid.setItem(i, stack);
                }
            }
            // Slot 15 is outside the pattern's 0 to 14 range, so the turbine lands only in the
            // result slot.
            grid.setItem(15, new ItemStack(SteamContent.STEAM_TURBINE_1_ITEM.get()));
            return new MachineWorkshopScreen(new MachineWorkshopMenu(9040, player.getInventory(), grid),
                    player.getInventory(), Component.translatable("block.melnevex_tech.machine_workshop"));
        });
        // A fresh empty sixteen-slot container gives the empty workshop.
        ScreenCapture.register("machine_workshop_empty", player -> new MachineWorkshopScreen(
                new MachineWorkshopMenu(9041, player.getInventory(), new SimpleContainer(16)),
                player.getInventory(), Component.translatable("block.melnevex_tech.machine_workshop")));
    }

    // steam power — pump, boiler heating, boiler out of water, turbine
    private static void steam() {
        // The pump and the turbine share the generic `SteamMenu`. The first argument (`PUMP_MENU`
        // or `TURBINE_MENU`) picks the menu type that matches each screen.
        ScreenCapture.register("steam_power_1_pump", player -> new WaterPumpScreen(
                new SteamMenu(SteamContent.PUMP_MENU.get(), 9030, values(0, 4, 1200, 800, 3),
                        ContainerLevelAccess.NULL),
                player.getInventory(), Component.translatable("block.melnevex_tech.water_pump_1")));
        // The boiler menu is built by `boiler` with 12 coal in its fuel slot. Its data row is
        // created inside the lambda, so each build gets a new one.
        ScreenCapture.register("steam_power_2_boiler", player -> new BoilerScreen(
                boiler(player, 12, values(0, 1000, 900, 1600, 5200, 2600, 600, 7)),
                player.getInventory(), Component.translatable("block.melnevex_tech.boiler_1")));
        // Only 5 coal, a first value of 3 and zeros in the middle positions give the out-of-water
        // state.
        ScreenCapture.register("steam_power_3_boiler_no_water", player -> new BoilerScreen(
                boiler(player, 5, values(3, 300, 1200, 1600, 0, 0, 0, 6)),
                player.getInventory(), Component.translatable("block.melnevex_tech.boiler_1")));
        ScreenCapture.register("steam_power_4_turbine", player -> new SteamTurbineScreen(
                new SteamMenu(SteamContent.TURBINE_MENU.get(), 9033, values(0, 2124, 48, 48, 2400, 530, 100, 3),
                        ContainerLevelAccess.NULL),
                player.getInventory(), Component.translatable("block.melnevex_tech.steam_turbine_1")));
    }

    /** A boiler menu with the given amount of coal in its fuel slot. */
    private static BoilerMenu boiler(Player player, int coal, SimpleContainerData data) {
        // A single `FUEL` slot with a no-op callback. A coal count of 0 would give an empty stack.
        MachineSlots slots = new MachineSlots(() -> {}, MachineSlots.Role.FUEL);
        slots.setStack(0, new ItemStack(Items.COAL, coal));
        // The last argument is passed as null, as in the other reality and steam menus built here.
        return new BoilerMenu(9031, player.getInventory(), slots, data, null);
    }

    /** A single-lane furnace shot; the first data value is also the lane's progress. */
    private static void furnace(String name, Supplier<ItemStack> input, Supplier<ItemStack> output, int... data) {
        // Wraps the two suppliers as a tier-1 furnace's input and output, and passes the whole
        // data list as the head. `new int[]{data[0]}` makes lane 0's progress equal to the first
        // value, so `data` must hold at least one value. For example `104` ends up in both
        // property 0 and property 8.
        ScreenCapture.register(name, player -> furnaceScreen(
                player, 1, new Supplier[]{input, output}, data, new int[]{data[0]}, 0, false));
    }

    /** Electric furnace shots across the tiers. */
    private static void furnaceTiers() {
        // Each supplier builds a new stack on every `get`, so slots in different lanes or
        // different screens never hold the same stack object.
        Supplier<ItemStack> none = () -> ItemStack.EMPTY;
        Supplier<ItemStack> ore = () -> new ItemStack(Items.RAW_IRON, 12);
        Supplier<ItemStack> ingots = () -> new ItemStack(Items.IRON_INGOT, 5);
        Supplier<ItemStack> copper = () -> new ItemStack(Items.RAW_COPPER, 23);
        Supplier<ItemStack> copperOut = () -> new ItemStack(Items.COPPER_INGOT, 9);
        Supplier<ItemStack> sand = () -> new ItemStack(Items.SAND, 40);
        Supplier<ItemStack> glass = () -> new ItemStack(Items.GLASS, 18);
        Supplier<ItemStack> gold = () -> new ItemStack(Items.RAW_GOLD, 3);
        Supplier<ItemStack> cobble = () -> new ItemStack(Items.COBBLESTONE, 64);
        Supplier<ItemStack> beef = () -> new ItemStack(Items.BEEF, 8);
        Supplier<ItemStack> steak = () -> new ItemStack(Items.COOKED_BEEF, 2);

        // T2: smelting
        ScreenCapture.register("electric_furnace_tiers_t2_smelting", player -> furnaceScreen(
                player, 2, new Supplier[]{ore, ingots, copper, none},
                tierHead(2, 0, 1.0, 150, true, 2), new int[]{90, 30}, 0, false));
        // T3: rebuilding
        ScreenCapture.register("electric_furnace_tiers_t3_rebuilding", player -> furnaceScreen(
                player, 3, new Supplier[]{ore, ingots, copper, copperOut, none, none},
                tierHead(3, 5, 0.0, 120, true, 0), new int[]{0, 0, 0}, 24, false));
        // T6: no power
        ScreenCapture.register("electric_furnace_tiers_t6_no_power", player -> furnaceScreen(
                player, 6, new Supplier[]{ore, ingots, copper, none, sand, glass,
                gold, none, none, none, cobble, none},
                tierHead(6, 1, 0.0, 0, false, 4), new int[]{40, 12, 70, 5, 0, 0}, 0, false));
        // T10: smelting
        ScreenCapture.register("electric_furnace_tiers_t10_smelting", player -> furnaceScreen(
                player, 10, new Supplier[]{ore, ingots, copper, copperOut, sand, glass, gold,
                none, beef, steak, cobble, none, ore, none, copper, none, sand, none, none, none},
                tierHead(10, 0, 1.0, 1_500, true, 9),
                new int[]{40, 12, 30, 5, 22, 18, 9, 48, 33, 0}, 0, false));
        // T10 with its blueprint open
        ScreenCapture.register("electric_furnace_tiers_t10_blueprint", player -> furnaceScreen(
                player, 10, new Supplier[]{ore, ingots, copper, copperOut},
                tierHead(10, 0, 0.2, 1_500, true, 2), new int[]{40, 12}, 0, true));
    }

    /** [0, ticksPerItem, status, draw ×10, stored J, capacity J, supplied, busy]. */
    private static int[] tierHead(int tier, int status, double load, int storedJ,
            boolean supplied, int busy) {
        // The head takes the tier's timing and power figures from `FurnaceTier`. Draw is rounded
        // from `fullWatts * load * 10`, so a 150 W tier at load 0.2 would give 300, and capacity
        // is millijoules divided by 1_000 with truncation. The leading 0 is overwritten later by
        // lane 0's progress.
        FurnaceTier spec = FurnaceTier.of(tier);
        return new int[]{0, spec.ticksPerItem(), status,
                (int) Math.round(spec.fullWatts() * load * 10), storedJ,
                (int) (spec.capacityMillijoules() / 1_000L), supplied ? 1 : 0, busy};
    }

    private static ElectricFurnaceScreen furnaceScreen(Player player, int tier,
            Supplier<ItemStack>[] stacks, int[] head, int[] laneProgress,
            int rebuildLeft, boolean blueprint) {
        // Two slots per lane, with even indices as `INPUT` and odd as `OUTPUT`. A tier-3 furnace
        // therefore gets input, output, input, output, input, output.
        MachineSlots.Role[] roles = new MachineSlots.Role[2 * tier];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = i % 2 == 0 ? MachineSlots.Role.INPUT : MachineSlots.Role.OUTPUT;
        }
        MachineSlots slots = new MachineSlots(() -> {}, roles);
        // Fills only as many slots as both arrays cover. Extra suppliers are ignored, and missing
        // ones leave later slots empty.
        for (int i = 0; i < Math.min(stacks.length, roles.length); i++) {
            slots.setStack(i, stacks[i].get());
        }
        // Nineteen properties: the eight head values at 0 to 7, up to ten lane progress values at
        // 8 to 17, and the rebuild count at 18. A head longer than eight values would be
        // overwritten by the lanes, since the lane loop runs after it.
        SimpleContainerData values = new SimpleContainerData(19);
        for (int i = 0; i < head.length; i++) values.set(i, head[i]);
        for (int lane = 0; lane < laneProgress.length; lane++) values.set(8 + lane, laneProgress[lane]);
        // Property 0 always mirrors lane 0's progress, or 0 when no lanes are given, whatever the
        // head put there.
        values.set(0, laneProgress.length > 0 ? laneProgress[0] : 0);
        values.set(18, rebuildLeft);
        ElectricFurnaceMenu menu = new ElectricFurnaceMenu(9001, player.getInventory(), tier, slots, values, null);
        // The screen title comes from `FactoryContent.FURNACES.name()` rather than a per-tier
        // translation key.
        ElectricFurnaceScreen screen = new ElectricFurnaceScreen(menu, player.getInventory(), FactoryContent.FURNACES.name());
        // The blueprint panel is opened only after the screen is built, and only when asked.
        if (blueprint) {
            screen.withBlueprintOpen();
        }
        return screen;
    }

    /** Machine screens captured with their blueprint panel open. */
    private static void blueprints() {
        ScreenCapture.register("blueprint_1_generator", player -> {
            SimpleContainer container = new SimpleContainer(1);
            container.setItem(0, new ItemStack(Items.COAL, 23));
            // Sized by `DATA_COUNT`, so only the first seven entries are set here and any further
            // properties stay 0.
            SimpleContainerData values = new SimpleContainerData(CoalGeneratorBlockEntity.DATA_COUNT);
            // These are the same seven values as the coal_generator_supplying shot, so the
            // blueprint shot matches that screen; the cable limit left at 0 shows none.
            int[] data = {1_100, 1_600, 24_000, 3_150, 61, 96, 1};
            for (int i = 0; i < data.length; i++) values.set(i, data[i]);
            CoalGeneratorMenu menu = new CoalGeneratorMenu(9000, player.getInventory(), container, values);
            return new CoalGeneratorScreen(menu, player.getInventory(),
                    Component.translatable("block.melnevex_tech.coal_generator")).withBlueprintOpen();
        });
        // Repeats the single-lane smelting shot's slots and head through `furnaceScreen` directly,
        // with the blueprint flag set.
        ScreenCapture.register("blueprint_2_furnace", player -> furnaceScreen(player, 1,
                new Supplier[]{() -> new ItemStack(Items.RAW_IRON, 12), () -> new ItemStack(Items.IRON_INGOT, 3)},
                new int[]{104, 160, 0, 400, 80, 80, 1, 1}, new int[]{104}, 0, true));
        // The same boiler row as the heating shot except for the last value, 3 instead of 7, with
        // the panel opened on the built screen.
        ScreenCapture.register("blueprint_3_boiler", player -> new BoilerScreen(
                boiler(player, 12, values(0, 1000, 900, 1600, 5200, 2600, 600, 3)),
                player.getInventory(), Component.translatable("block.melnevex_tech.boiler_1")).withBlueprintOpen());
    }

    /**
     * Pulley shots (winding, empty box, no car), head-frame shots (winch up,
     * blocked, steam skip), the counterweight box and skip stores, and the
     * lifts field guide.
     */
    private static void lifts() {
        // Passed in the same position in all three pulley rows and the blocked head-frame row.
        int none = -32768;
        // `lift` copies these values into a 33-property array, so rows shorter than 33 end in
        // zeros. Only this shot and the winch-up shot open the blueprint panel.
        lift("lift_1_pulley_winding", true, 5, 1, 1, 1, 408, 978, 120, 300, 0, 120, 120, 300, 300, 0, 0, 0, 31, 0, 0, 1, none, 0, 1, 0, 620);
        lift("lift_2_pulley_empty_box", true, 4, 1, 1, 1, 978, 978, 120, 0, 120, 120, 0, 8, 300, 0, 0, 0, 7, 0, 0, 1, none, 0, 0, 0);
        lift("lift_3_pulley_no_car", true, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, none, 0, 0, 0);
        lift("lift_4_headframe_winch_up", false, 5, 0, 2, 2, -4_203, 618, -8_120, 790, 0, 480, 480, 800, 800, 3_480, 8_420, 12_000, 960, 31, 0, 0, 1, -1_200, 0, 3, 42, -6_120, -3_000, -1_200);
        // The cobblestone block's registry id plus one, computed at registration, goes among the
        // blocked shot's data values.
        int cobble = BuiltInRegistries.BLOCK.getId(Blocks.COBBLESTONE) + 1;
        lift("lift_5_headframe_blocked", false, 7, 0, 2, 2, -2_500, 618, -8_120, 0, 12, 492, 480, 205, 800, 0, 11_200, 12_000, 0, 31, -251, cobble, 2, none, 0, 3, 0, -6_120, -3_000, -1_200);
        lift("lift_6_headframe_steam_skip", false, 6, 0, 3, 3, -3_104, 618, -8_120, -800, 40, 190, 150, 158, 800, 0, 5_200, 8_000, 3_000, 31, 0, 0, 0, -8_120, 0, 1, 0, -3_000);

        // counterweight box, balanced
        store("lift_7_counterweight_balanced", LiftStoreMenuKind.COUNTERWEIGHT,
                List.of(new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.COBBLESTONE, 56)),
                120, 1, 0, 120, 120, 300, 300, 1, 1, 1);
        // counterweight box, light
        store("lift_8_counterweight_light", LiftStoreMenuKind.COUNTERWEIGHT,
                List.of(new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.IRON_INGOT, 40)),
                72, 1, 48, 120, 72, 177, 300, 1, 1, 1);
        // skip loaded with ore and coal
        store("lift_9_skip_loaded", LiftStoreMenuKind.SKIP,
                List.of(new ItemStack(Items.RAW_IRON, 64), new ItemStack(Items.RAW_IRON, 64),
                        new ItemStack(Items.RAW_COPPER, 64), new ItemStack(Items.COAL, 40)),
                46, 1, 36, 196, 160, 0, 800, 0, 2, 3);

        ScreenCapture.registerWhole("field_guide_3_lifts",
                player -> new DocumentationScreen(null, "lifts"));
    }

    /**
     * A local choice of store kind, mapped to `LiftStoreMenu.Kind` in `store`.
     */
    private enum LiftStoreMenuKind {
        COUNTERWEIGHT, SKIP
    }

    /** A lift shot: the data is padded with zeros to the menu's 33 values. */
    private static void lift(String name, boolean pulley, int... data) {
        // Pads with zeros up to 33 values and drops anything past 33. The padded array is built
        // once and shared by every screen this shot builds, while `values(all)` copies it into a
        // new container each time.
        int[] all = new int[33];
        System.arraycopy(data, 0, all, 0, Math.min(data.length, all.length));
        ScreenCapture.register(name, player -> blueprint(name, new LiftScreen(
                new LiftMenu(9070, values(all), ContainerLevelAccess.NULL, pulley),
                player.getInventory(), Component.translatable(pulley
                        ? "block.melnevex_tech.pulley" : "block.melnevex_tech.headframe"))));
    }

    /** Opens the blueprint panel on the winding and winch-up shots only. */
    private static Screen blueprint(String name, LiftScreen screen) {
        // Chooses by name suffix, so only names ending in `winding` or `winch_up` open the panel.
        // Of the lift shots that is `lift_1_pulley_winding` and `lift_4_headframe_winch_up`.
        if (name.endsWith("winding") || name.endsWith("winch_up")) {
            return screen.withBlueprintOpen();
        }
        return screen;
    }

    private static void store(String name, LiftStoreMenuKind kind, List<ItemStack> items, int... data) {
        // Any kind other than `SKIP` maps to the counterweight kind.
        LiftStoreMenu.Kind real = kind == LiftStoreMenuKind.SKIP
                ? LiftStoreMenu.Kind.SKIP : LiftStoreMenu.Kind.COUNTERWEIGHT;
        ScreenCapture.register(name, player -> {
            // Sized by the kind's slot count, so `items` must not hold more stacks than that, or
            // `setItem` would index past the container.
            SimpleContainer container = new SimpleContainer(real.slots);
            // Copies each stack so the list captured at registration is never handed to a
            // container that may change it.
            for (int i = 0; i < items.size(); i++) container.setItem(i, items.get(i).copy());
            // Built through `LiftStoreMenu.sample` rather than a constructor. The title key is
            // chosen from the same kind.
            return new LiftStoreScreen(LiftStoreMenu.sample(9071, player.getInventory(),
                    real, container, values(data)), player.getInventory(),
                    Component.translatable(kind == LiftStoreMenuKind.SKIP
                    ? "item.melnevex_tech.lift_skip" : "block.melnevex_tech.counterweight_box"));
        });
    }

    private static void probe() {
        // These suppliers build their lines each time they are called. Both chat shots share them,
        // after their own heading lines.
        Supplier<Component> smelter = () -> NetworkProbeItem.deviceLine(new DeviceInfo(
                "3c9e01d7", "electric_furnace", "Ore smelter"));
        Supplier<Component> router = () -> NetworkProbeItem.deviceLine(new DeviceInfo(
                "a41f66b2", "item_controller", "Main router"));
        Supplier<Component> spare = () -> NetworkProbeItem.deviceLine(new DeviceInfo(
                "07d25e98", "electric_furnace", "Electric Furnace 1"));
        // The explicit `Supplier<Component>` cast gives the heading lambda the same element type
        // as the named suppliers in `List.of`.
        ScreenCapture.registerChat("data_cable_1_probe_cable", List.of(
                (Supplier<Component>) () -> NetworkProbeItem.heading("probe.cable"),
                smelter, router, spare));
        // The terminal list adds a line for the computer itself between the heading and the three
        // shared device lines.
        ScreenCapture.registerChat("data_cable_1_probe_terminal", List.of(
                (Supplier<Component>) () -> NetworkProbeItem.heading("probe.terminal"),
                (Supplier<Component>) () -> NetworkProbeItem.deviceLine(new DeviceInfo(
                        "computer", "computer", "This computer")),
                smelter, router, spare));
    }

    private static void frame() {
        // electronics frame running three burned chips
        ScreenCapture.register("electronics_frame_running", player -> {
            // Chips go in slots 1 to 3, leaving slots 0 and 4 empty.
            SimpleContainer slots = new SimpleContainer(5);
            String[] names = {"gate", "counter", "latch"};
            for (int i = 0; i < names.length; i++) {
                ItemStack chip = new ItemStack(ElectronicsContent.MICROCONTROLLER_256B.get());
                // Each chip is burned with the same program text under a different name, before it
                // is placed in its slot.
                MicrocontrollerItem.burn(chip,
                        new MicrocontrollerItem.Program(names[i], "output(1, input(1))"));
                slots.setItem(1 + i, chip);
            }
            // A 22-value row is copied in order into the frame's data.
            return new ElectronicsFrameScreen(
                    new ElectronicsFrameMenu(9060, player.getInventory(), slots, values(
                            24_000, 120, 400, 1_000,
                            1, 1,
                            12_000, 2_400, 3_000, 1_440,
                            0, 2, 1,
                            0, 0,
                            24_000,
                            0,
                            1,
                            2, 2, 3, 0)),
                    player.getInventory(), Component.translatable("block.melnevex_tech.electronics_frame"));
        });
        // electronics frame switched off, empty
        ScreenCapture.register("electronics_frame_off", player -> new ElectronicsFrameScreen(
                new ElectronicsFrameMenu(9061, player.getInventory(), new SimpleContainer(5),
                        values(0, 0, 0, 0, 0, 0, 0, 800, 3_000, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0)),
                player.getInventory(), Component.translatable("block.melnevex_tech.electronics_frame")));

        // small electronics lab mid etch: boards, etchant and parts loaded
        ScreenCapture.register("electronics_lab_1_etching", player -> {
            // Fourteen slots, of which only 0, 1, 2, 7 and 8 are filled. The menu also gets 7 and
            // a null last argument.
            SimpleContainer lab = new SimpleContainer(14);
            lab.setItem(0, new ItemStack(ElectronicsContent.BLANK_CIRCUIT_BOARD.get(), 7));
            lab.setItem(1, new ItemStack(ElectronicsContent.ETCHANT.get(), 3));
            lab.setItem(7, new ItemStack(ElectronicsContent.TRANSISTOR.get(), 12));
            lab.setItem(8, new ItemStack(ElectronicsContent.RESISTOR.get(), 20));
            lab.setItem(2, new ItemStack(ElectronicsContent.LOGIC_BOARD.get(), 2));
            return new SmallElectronicsLabScreen(new SmallElectronicsLabMenu(9062, player.getInventory(),
                    lab, values(55, 4, 0, 40, 60, 40, 48, 1), 7, null),
                    player.getInventory(), Component.translatable("block.melnevex_tech.small_electronics_lab"));
        });
        // the lab with nothing loaded, ingredients missing
        ScreenCapture.register("electronics_lab_2_missing", player -> new SmallElectronicsLabScreen(
                new SmallElectronicsLabMenu(9063, player.getInventory(), new SimpleContainer(14),
                        values(0, 1, 1, 0, 5, 48, 48, 1), 7, null),
                player.getInventory(), Component.translatable("block.melnevex_tech.small_electronics_lab")));

        // a transistor chassis' parts: CPU, 128K core memory, an empty slot,
        // a hard disk and another empty slot
        ScreenCapture.register("transistor_chassis_parts", player -> {
            // The parts list has five entries, including two `ItemStack.EMPTY` gaps, and
            // `setParts` stores them on the chassis stack before the menu reads it.
            ItemStack chassis = new ItemStack(PartsContent.TRANSISTOR_CHASSIS.get());
            ArrayList<ItemStack> parts = new ArrayList<>();
            parts.add(new ItemStack(PartsContent.TRANSISTOR_CPU.get()));
            parts.add(new ItemStack(PartsContent.CORE_MEMORY_128K.get()));
            parts.add(ItemStack.EMPTY);
            parts.add(new ItemStack(ComputerContent.HARD_DISK.get()));
            parts.add(ItemStack.EMPTY);
            ChassisItem.setParts(chassis, parts);
            // The menu is opened for the main hand, and the title is the chassis stack's hover
            // name.
            return new ChassisPartsScreen(new ChassisPartsMenu(9064, player.getInventory(),
                    InteractionHand.MAIN_HAND, chassis),
                    player.getInventory(), chassis.getHoverName());
        });
    }

    /** The coal metal former: forming, and with the side panel open (no coal). */
    private static void former() {
        // Both shots pass a thirteen-value row. The flag decides whether the coal slot is filled
        // and whether the side panel is open.
        ScreenCapture.register("coal_metal_former_1_forming", player ->
                formerScreen(player, false, 0, 104, 900, 1_600, 2, 0, 1, 2, 3, 0, 0, 3));
        ScreenCapture.register("coal_metal_former_2_sides", player ->
                formerScreen(player, true, 0, 0, 0, 1_600, 2, 0, 1, 2, 3, 0, 0, 1));
    }

    private static CoalMetalFormerScreen formerScreen(Player player, boolean sides, int... data) {
        // Slots 0 and 2 always hold iron and plates, and slot 1 gets coal only when the side panel
        // is closed.
        SimpleContainer slots = new SimpleContainer(3);
        slots.setItem(0, new ItemStack(Items.IRON_INGOT, 23));
        if (!sides) slots.setItem(1, new ItemStack(Items.COAL, 9));
        slots.setItem(2, new ItemStack(CoreItems.IRON_PLATE.get(), 6));
        CoalMetalFormerMenu menu = new CoalMetalFormerMenu(9050, player.getInventory(), slots, values(data));
        // Set directly on the menu after construction, before the screen reads it.
        menu.sidePanelOpen = sides;
        return new CoalMetalFormerScreen(menu, player.getInventory(), Component.translatable("block.melnevex_tech.coal_metal_former"));
    }

    /**
     * The fuel supplier runs each time a screen is built.
     */
    private static void generator(String name, Supplier<ItemStack> fuel, int... data) {
        ScreenCapture.register(name, player -> {
            SimpleContainer container = new SimpleContainer(1);
            container.setItem(0, fuel.get());
            // The generator data is sized as the menu expects; every call passes the first seven, the
            // cable limit left at 0 shows none.
            SimpleContainerData values = new SimpleContainerData(CoalGeneratorBlockEntity.DATA_COUNT);
            for (int i = 0; i < data.length; i++) values.set(i, data[i]);
            CoalGeneratorMenu menu = new CoalGeneratorMenu(9000, player.getInventory(), container, values);
            return new CoalGeneratorScreen(menu, player.getInventory(),
                    Component.translatable("block.melnevex_tech.coal_generator"));
        });
    }
}
