/*
 * Client-only entry point: constructed with the mod event bus, it adds a listener that binds the
 * drill menu type to `DrillScreen`, so opening that menu on the client builds the drill screen.
 */
package com.melnevex.tech.tool.client;

import com.melnevex.tech.tool.DrillContent;
import com.melnevex.tech.tool.DrillMenu;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client-side setup for the tools: registers their menu screens. */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class ToolClient {

    public ToolClient(IEventBus modBus) {
        modBus.addListener(ToolClient::screens);
    }

    private static void screens(RegisterMenuScreensEvent event) {
        event.<DrillMenu, DrillScreen>register(DrillContent.DRILL_MENU.get(), DrillScreen::new);
    }
}
