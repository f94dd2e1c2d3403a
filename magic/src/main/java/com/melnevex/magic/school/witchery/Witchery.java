/*
 * Wires the School of Witchery into mod startup: content, conditions and game tests take the mod
 * event bus, while Bloom and Poppets register without it.
 */
package com.melnevex.magic.school.witchery;

import net.neoforged.bus.api.IEventBus;

/** The School of Witchery: its content, its hex, the bloom of plant life, poppets, and its game tests. */
public final class Witchery {

    public static void register(IEventBus modBus) {
        WitcheryContent.register(modBus);
        WitcheryConditions.register(modBus);
        Bloom.register();
        Poppets.register();
        WitcheryGameTests.install(modBus);
    }

    private Witchery() {
    }
}
