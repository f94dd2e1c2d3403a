/*
 * Client-only entry point for the mine content. Constructing it registers two documentation books
 * and hooks screens() onto the mod bus. screens() then binds each of the three mine menu types to
 * its screen.
 */
package com.melnevex.tech.mine.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.tech.mine.MineContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Mine's client wiring: its screens and its books. */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class MineClient {

    public MineClient(IEventBus bus) {
        Documentation.register("melnevex_tech", "mine_air");
        // This id matches the helpTopic that GeoScreen returns.
        Documentation.register("melnevex_tech", "geothermal");
        bus.addListener(MineClient::screens);
    }

    private static void screens(RegisterMenuScreensEvent event) {
        event.register(MineContent.FAN_MENU.get(),
            (menu, inv, title) -> new FanScreen(menu, inv, title));
        event.register(MineContent.COOLER_MENU.get(),
            (menu, inv, title) -> new CoolerScreen(menu, inv, title));
        event.register(MineContent.EXCHANGER_MENU.get(),
            (menu, inv, title) -> new GeoScreen(menu, inv, title));
    }
}
