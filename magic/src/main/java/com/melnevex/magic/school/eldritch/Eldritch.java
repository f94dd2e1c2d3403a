package com.melnevex.magic.school.eldritch;

import net.neoforged.bus.api.IEventBus;

/// The Eldritch school: the listening stone, insight shards, and the figments that come
/// of a fraying mind.
public final class Eldritch {

    /**
     * Wires every part of the school to the mod bus or the game bus; call once during mod
     * construction, before registries freeze.
     */
    public static void register(IEventBus modBus) {
        EldritchContent.register(modBus);
        EldritchConditions.register(modBus);
        Insight.register(modBus);
        modBus.addListener(EldritchNetwork::register);
        Watching.register();
        Figments.register();
        Glimpse.register();
        EldritchGameTests.install(modBus);
    }

    private Eldritch() {}
}
