package com.melnevex.environment;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** The kinds of instrument; each one picks the readout {@link InstrumentItem} shows. */
public enum Instrument {

    /**
     * The first four are registered by EnvironmentContent, the wind vane by WindVane; the rest
     * still get readouts in InstrumentItem.
     */
    BAROMETER,
    ALTIMETER,
    DEPTH_GAUGE,
    THERMOMETER,

    WIND_VANE,

    DIVE_COMPUTER,

    DAVY_LAMP,

    CANARY_CAGE,

    GEOPHONE;

    /**
     * Lowercased with the root locale so ids and translation keys do not change with the system
     * language.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Everything being held, in either hand. */
    public static Set<Instrument> held(Player player) {
        // An EnumSet drops duplicates, so the same instrument in both hands appears once.
        EnumSet<Instrument> held = EnumSet.noneOf(Instrument.class);
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof Held item) {
                held.add(item.instrument());
            }
        }
        return held;
    }

    /** Implemented by items that act as an instrument. */
    public interface Held {
        Instrument instrument();
    }
}
