/*
 * Registers the leach menu's screen factory on the client mod bus. When screen capture is enabled,
 * it also registers the fixed capture states. The constructor only adds the listener; the event
 * later binds the menu type to LeachScreen.
 */
package com.melnevex.tech.machine.leach.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.tech.machine.leach.LeachContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client wiring: the leach screen, and the dev capture hook for it. */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class LeachClient {

    public LeachClient(IEventBus bus) {
        bus.addListener(LeachClient::screens);
        if (ScreenCapture.ENABLED) LeachShots.registerAll();
    }

    private static void screens(RegisterMenuScreensEvent event) {
        event.register(LeachContent.MENU.get(),
                (menu, inventory, title) -> new LeachScreen(menu, inventory, title));
    }
}
