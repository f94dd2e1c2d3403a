/*
 * Client-only mod entry point that binds menu types to their screen constructors and turns
 * shift-scrolling with copper wire into gauge-step packets. It also registers the tech guide and,
 * in capture runs, the sample screenshots. The constructor receives the mod event bus and hooks
 * screen registration there. The scroll listener goes on the game-wide NeoForge bus, where input
 * events fire. wireGauge keeps a running counter that numbers every payload it sends, so the
 * server can tell new steps from old ones.
 */
package com.melnevex.tech.client;

import com.melnevex.core.CoreItems;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.client.dev.CaptureShots;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.client.TerminalScreen;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.computer.parts.client.ChassisPartsScreen;
import com.melnevex.tech.computer.rack.RackContent;
import com.melnevex.tech.computer.rack.client.ServerRackScreen;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electricity.WireGaugePayload;
import com.melnevex.tech.electricity.client.BatteryBankScreen;
import com.melnevex.tech.electricity.client.CoalGeneratorScreen;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.client.ElectronicsFrameScreen;
import com.melnevex.tech.electronics.client.SmallElectronicsLabScreen;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.logistics.client.AssemblerScreen;
import com.melnevex.tech.logistics.client.FluidTankScreen;
import com.melnevex.tech.logistics.client.ItemControllerScreen;
import com.melnevex.tech.logistics.client.ItemTankScreen;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.machine.furnace.client.ElectricFurnaceScreen;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.client.OreMachineScreen;
import com.melnevex.tech.machine.steel.SteelContent;
import com.melnevex.tech.machine.steel.client.BlastFurnaceScreen;
import com.melnevex.tech.outernet.OuternetContent;
import com.melnevex.tech.outernet.client.InternetDishScreen;
import com.melnevex.tech.pressure.PressureContent;
import com.melnevex.tech.pressure.client.GasMachineScreen;
import com.melnevex.tech.pressure.client.HullControllerScreen;
import com.melnevex.tech.reality.RealityContent;
import com.melnevex.tech.reality.client.DimensionCreatorScreen;
import com.melnevex.tech.reality.client.GatewayScreen;
import com.melnevex.tech.reality.client.MatterPrinterScreen;
import com.melnevex.tech.reality.client.ZoneProjectorScreen;
import com.melnevex.tech.research.ResearchContent;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.steam.client.BoilerScreen;
import com.melnevex.tech.steam.client.SteamTurbineScreen;
import com.melnevex.tech.steam.client.WaterPumpScreen;
import com.melnevex.tech.travel.waterlift.BalanceContent;
import com.melnevex.tech.travel.waterlift.client.BalanceScreen;
import com.melnevex.tech.workshop.client.MachineWorkshopScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client wiring for the tech menus that no package client binds itself: the
 * computer, rack and research terminals, power, electronics, steam,
 * logistics, furnace, ore machine, blast furnace, dish, parts, workshop, balance, pressure and reality screens (the
 * leach, nuclear, mine, tool and lift clients bind their own), and the copper wire's gauge step.
 */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class TechScreens {

    /**
     * The loader passes the mod's own event bus. Registration events such as
     * RegisterMenuScreensEvent travel on that bus, which is why screens is attached to it rather
     * than to the game bus.
     */
    public TechScreens(IEventBus bus) {
        bus.addListener(TechScreens::screens);
        // Shift and the mouse wheel step the gauge of the copper wire in hand (WireGaugePayload).
        NeoForge.EVENT_BUS.addListener(TechScreens::wireGauge);
        // The tech guide topics, registered once with the client's setup.
        TechDocumentation.register();
        // The sample screens for screenshot captures, only in a capture run.
        if (ScreenCapture.ENABLED) {
            // In a normal run these three registrations are skipped entirely, and the capture
            // classes are never touched.
            CaptureShots.registerAll();
            com.melnevex.tech.machine.ore.client.OreShots.registerAll();
            com.melnevex.tech.pressure.client.PressureShots.registerAll();
        }
    }

    /** Steps sent so far; the server drops a payload whose number is not above the last one. */
    private static int gaugeSteps;

    /** One notch of the wheel with shift held and copper wire in the main hand is one gauge step, up or down. */
    private static void wireGauge(InputEvent.MouseScrollingEvent event) {
        // The player is read when the event fires; with no player, for example on the title
        // screen, no step is sent and the scroll is left alone.
        LocalPlayer player = Minecraft.getInstance().player;
        // A zero vertical delta, such as a sideways-only scroll, sends nothing and does not cancel
        // the event.
        if (player == null || !player.isShiftKeyDown() || event.getScrollDeltaY() == 0
                || !player.getMainHandItem().is(CoreItems.COPPER_WIRE.get())) return;
        // Only the sign of the delta is used: a fast scroll of +3.0 is still one step up, and -0.5
        // is one step down. The counter is pre-incremented, so the first payload carries 1 and
        // each later one a higher number.
        ClientPacketDistributor.sendToServer(new WireGaugePayload(event.getScrollDeltaY() > 0 ? 1 : -1, ++gaugeSteps));
        // The wheel then leaves the hotbar slot where it is.
        event.setCanceled(true);
    }

    /**
     * Binds each menu type to the constructor that builds its screen when that menu opens on the
     * client. Several menu types can share one screen class, as the terminal and controller
     * entries show.
     */
    private static void screens(RegisterMenuScreensEvent event) {
        // Terminals: the computer, the rack console and the research lab share one screen.
        event.register(ComputerContent.TERMINAL_MENU.get(), TerminalScreen::new);
        event.register(RackContent.CONSOLE_MENU.get(), TerminalScreen::new);
        event.register(ResearchContent.LAB_MENU.get(), TerminalScreen::new);
        event.register(RackContent.RACK_MENU.get(), ServerRackScreen::new);
        event.register(PartsContent.CHASSIS_MENU.get(), ChassisPartsScreen::new);

        event.register(ElectricityContent.GENERATOR_MENU.get(), CoalGeneratorScreen::new);
        event.register(ElectricityContent.BATTERY_BANK_MENU.get(), BatteryBankScreen::new);

        event.register(ElectronicsContent.FRAME_MENU.get(), ElectronicsFrameScreen::new);
        event.register(ElectronicsContent.LAB_MENU.get(), SmallElectronicsLabScreen::new);

        event.register(FactoryContent.FURNACE_MENU.get(), ElectricFurnaceScreen::new);
        // The former and workshop menus are held on MelneVexTech itself rather than on a content
        // class; CoalMetalFormerScreen resolves from this package without an import.
        event.register(MelneVexTech.FORMER_MENU.get(), CoalMetalFormerScreen::new);
        event.register(MelneVexTech.WORKSHOP_MENU.get(), MachineWorkshopScreen::new);
        event.register(OreContent.MACHINE_MENU.get(), OreMachineScreen::new);
        event.register(SteelContent.HEARTH_MENU.get(), BlastFurnaceScreen::new);

        event.register(LogisticsContent.TANK_MENU.get(), ItemTankScreen::new);
        event.register(LogisticsContent.FLUID_TANK_MENU.get(), FluidTankScreen::new);
        event.register(LogisticsContent.CONTROLLER_MENU.get(), ItemControllerScreen::new);
        // The fluid controller menu is shown with ItemControllerScreen, the same class as the item
        // controller menu.
        event.register(LogisticsContent.FLUID_CONTROLLER_MENU.get(), ItemControllerScreen::new);
        event.register(LogisticsContent.ASSEMBLER_MENU.get(), AssemblerScreen::new);

        event.register(OuternetContent.DISH_MENU.get(), InternetDishScreen::new);

        event.register(SteamContent.PUMP_MENU.get(), WaterPumpScreen::new);
        event.register(SteamContent.BOILER_MENU.get(), BoilerScreen::new);
        event.register(SteamContent.TURBINE_MENU.get(), SteamTurbineScreen::new);

        event.register(BalanceContent.MENU.get(), BalanceScreen::new);

        event.register(RealityContent.PRINTER_MENU.get(), MatterPrinterScreen::new);
        event.register(RealityContent.ZONE_MENU.get(), ZoneProjectorScreen::new);
        event.register(RealityContent.GATEWAY_MENU.get(), GatewayScreen::new);
        event.register(RealityContent.CREATOR_MENU.get(), DimensionCreatorScreen::new);

        event.register(PressureContent.GAS_MACHINE_MENU.get(), GasMachineScreen::new);
        event.register(PressureContent.CONTROLLER_MENU.get(), HullControllerScreen::new);
    }
}
