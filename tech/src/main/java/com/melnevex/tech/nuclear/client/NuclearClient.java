/*
 * Client-only entry point for the melnevex_tech mod: construction registers the "nuclear"
 * documentation topic and adds a listener that, when menu screens are registered, binds the pile
 * menu type to PileScreen.
 */
package com.melnevex.tech.nuclear.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.tech.nuclear.NuclearContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class NuclearClient {

    public NuclearClient(IEventBus bus) {
        Documentation.register("melnevex_tech", "nuclear");
        bus.addListener(NuclearClient::screens);
    }

    private static void screens(final RegisterMenuScreensEvent event) {
        event.register(NuclearContent.PILE_MENU.get(), (menu, inv, title) -> new PileScreen(menu, inv, title));
    }
}
