package com.melnevex.magic.school.divine;

import net.neoforged.bus.api.IEventBus;

/**
 * Entry point of the divine school: registers its content, conditions,
 * favour state, deed tracking, prayer beads, hallows and game tests.
 */
public final class Divine {

    /**
     * Content must be registered on the mod bus; the deed, bead and hallow listeners register
     * themselves on the game bus.
     */
    public static void register(IEventBus modBus) {
        DivineContent.register(modBus);
        DivineConditions.register(modBus);
        FavourState.register(modBus);
        Deeds.register();
        PrayerBeadsItem.register();
        Hallows.register();

        DivineGameTests.install(modBus);
    }

    private Divine() {
    }
}
