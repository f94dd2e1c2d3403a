/*
 * Registers nothing: register leaves the mod bus untouched.
 */
package com.melnevex.adventure.client.species.fx;

import net.neoforged.bus.api.IEventBus;

public final class BunnyFx {
    public static void register(IEventBus modBus) {
    }

    private BunnyFx() {
    }
}
