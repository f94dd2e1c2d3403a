/*
 * Names the four powers and maps each to a lowercase id, which is used in saved data and
 * translation keys, and back again.
 */
package com.melnevex.magic.school.divine;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The four powers a player may stand in favour with. */
public enum Power {
    /** Home, fire and food. */
    HEARTH,
    /** Beasts, breeding and the living. */
    HERD,
    /** Travel, trade and the stranger. */
    ROAD,
    /** Sleep, death and the dead at peace. */
    REST;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component title() {
        return Component.translatable("power.melnevex_magic." + id());
    }

    /** The power with this id, or null. */
    public static @Nullable Power byId(String id) {
        // The lookup is linear and matches the id exactly, case included: "Hearth" finds nothing
        // and returns null.
        for (Power p : values()) if (p.id().equals(id)) return p;
        return null;
    }
}
