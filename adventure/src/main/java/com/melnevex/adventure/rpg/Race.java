/*
 * Lists the playable races, each carrying its racial ability's cooldown in seconds. Each race also
 * yields a lowercase id for saving and a translation key built from that id. byId reverses the id
 * by a linear scan, so saved data can be read back; an id it does not recognise gives null instead
 * of an exception.
 */
package com.melnevex.adventure.rpg;

import java.util.Locale;

/**
 * The race a player chose in the RPG layer, each with one racial ability on its own cooldown
 * (see {@link RaceAbilities}). Stored on the player's {@link RpgState}.
 */
public enum Race {
    /** Second Wind: heals a third of max health. */
    HUMAN(60),
    /** Blink: a short safe teleport along the look direction. */
    ELF(10),
    /** Stoneskin: a few seconds of Resistance. */
    DWARF(45),
    /** Ram: a dash that strikes and throws what stands ahead. */
    HOOFKIN(12),
    /** Overclock: Haste and Speed, paid for in hunger. */
    CONSTRUCT(30);

    private final int cooldownSeconds;

    Race(int cooldownSeconds) {
        this.cooldownSeconds = cooldownSeconds;
    }

    /** The lowercase path identifier, used when saving. */
    public String id() {
        // Locale.ROOT keeps the id the same on every system locale, so HOOFKIN always saves as
        // hoofkin and reads back through byId.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The racial ability's cooldown in whole seconds; RaceAbilities turns it into ticks. */
    public int cooldownSeconds() {
        return cooldownSeconds;
    }

    /** The race's translation key; the ability's name is this key plus {@code ".ability"}. */
    public String langKey() {
        return "race.melnevex_adventure." + id();
    }

    /** The race for a saved id, or null for an unknown one. */
    public static Race byId(String id) {
        // Scans the five constants in order; a null or unmatched id never equals a race id, so the
        // loop falls through to null.
        for (Race race : values()) {
            if (race.id().equals(id)) {
                return race;
            }
        }
        return null;
    }
}
