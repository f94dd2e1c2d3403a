package com.melnevex.environment;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * The portable devices this mod adds.
 */
public enum Instrument {
    /** Pressure, and the barometer's trend. */
    BAROMETER,
    /** Altitude, and how much cover lies overhead. */
    ALTIMETER,
    /** Depth below the surface, pressure, light zone, and how far the floor is beneath. */
    DEPTH_GAUGE,
    /** The temperature, and the medium it is taken in. */
    THERMOMETER;

    /** The bare id — item id, and the start of every key. */
    public String id() {
        // Locale.ROOT keeps the lowercase id identical on every system, so BAROMETER always
        // becomes "barometer".
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The instruments in the player's hands, if any.
     */
    public static Set<Instrument> held(Player player) {
        // An EnumSet removes duplicates: the same instrument in both hands counts once, and empty
        // hands give an empty set.
        EnumSet<Instrument> held = EnumSet.noneOf(Instrument.class);
        for (InteractionHand hand : InteractionHand.values()) {
            // Only items of this mod's InstrumentItem class count; any other item in a hand is
            // ignored.
            if (player.getItemInHand(hand).getItem() instanceof InstrumentItem instrument) {
                held.add(instrument.instrument());
            }
        }
        return held;
    }
}
