package com.melnevex.magic.school.mind;

import com.melnevex.core.nerve.NerveInfluences;

import net.neoforged.bus.api.IEventBus;

/**
 * Mind — wakefulness, illusion and the charming of will.
 *
 * <p>Registers the School's content, conditions and event handlers, and lessens the
 * {@link NerveInfluences#darkness darkness} influence for emboldened players.</p>
 */
public final class Mind {
    private Mind() {}

    public static void register(IEventBus modBus) {
        MindContent.register(modBus);
        MindConditions.register(modBus);
        // Company.register and the other handlers add to the game event bus, not the mod bus.
        Fear.register();
        Charms.register();
        Command.register();
        Afflictions.register();
        Company.register();
        // Emboldened players feel half of the darkness.
        NerveInfluences.darkness(p -> MindConditions.has(p, MindConditions.EMBOLDENED) ? 0.5f : 1f);
        MindGameTests.install(modBus);
        MindlessGameTests.install(modBus);
    }
}
