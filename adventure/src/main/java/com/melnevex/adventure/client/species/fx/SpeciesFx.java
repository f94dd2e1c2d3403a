/*
 * Single entry point, given the mod event bus, that starts every species kit's client effects; the
 * sense effect registers with FxDispatch instead and does not need the bus.
 */
package com.melnevex.adventure.client.species.fx;

import net.neoforged.bus.api.IEventBus;

/** Starts the client effects of every species kit. */
public final class SpeciesFx {

    public static void register(IEventBus modBus) {
        ArcticFoxFx.register(modBus);
        AxolotlFx.register(modBus);
        BatFx.register(modBus);
        BunnyFx.register(modBus);
        ConstructFx.register(modBus);
        DeerFx.register(modBus);
        GoatFx.register(modBus);
        HellcatFx.register(modBus);
        RaccoonFx.register(modBus);
        SenseFx.register();
    }

    private SpeciesFx() {
    }
}
