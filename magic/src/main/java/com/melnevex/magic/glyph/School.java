/*
 * Lists every school along with its family and its ARGB accent colour. The ids come from the
 * constant names, and those ids go into saves and onto the wire. SCHOOLS and Family.schools are
 * both built by filtering values, so both follow declaration order. Renaming or reordering a
 * constant therefore changes stored ids or the order of lists.
 */
package com.melnevex.magic.glyph;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The schools of magic, each in one family. {@link #COMMON} is the shared
 * tongue every caster speaks; the others are met, practised and ranked.
 */
public enum School {
    /**
     * Each colour has a full alpha byte, so it is opaque.
     */
    COMMON(Family.COMMON, 0xFFD8D0C0),
    FIRE(Family.ELEMENTS, 0xFFFF8B3D),
    WATER(Family.ELEMENTS, 0xFF5FA8F0),
    EARTH(Family.ELEMENTS, 0xFFB08A5A),
    AIR(Family.ELEMENTS, 0xFFCFE8F0),
    ELECTRIC(Family.ELEMENTS, 0xFF8FE8FF),
    SPACE(Family.FABRIC, 0xFF8A95FF),
    TIME(Family.FABRIC, 0xFFE2C48C),
    VOID(Family.FABRIC, 0xFF7A6A9A),
    MIND(Family.MINDS, 0xFFE87FB0),
    ONEIROMANCY(Family.MINDS, 0xFFB9A3F0),
    NECROMANCY(Family.LIFE_AND_DEATH, 0xFF8FB08A),
    XENOMANCY(Family.LIFE_AND_DEATH, 0xFFE0704A),
    PESTILENCE(Family.LIFE_AND_DEATH, 0xFFA8B84A),
    WITCHERY(Family.LIFE_AND_DEATH, 0xFF6FB87A),
    DIVINE(Family.LIFE_AND_DEATH, 0xFFF4E3B0),
    /**
     * ELDRITCH belongs to MINDS, so Family.schools lists it after MIND and ONEIROMANCY.
     */
    ELDRITCH(Family.MINDS, 0xFF4FC8A8);

    /** Every school a caster can meet, in order: all but {@link #COMMON}. */
    public static final List<School> SCHOOLS = Arrays.stream(values()).filter(s -> !s.common()).toList();

    /** The families a school belongs to, each listing its schools in order. */
    public enum Family {
        /**
         * The COMMON family holds only the COMMON school.
         */
        COMMON, ELEMENTS, FABRIC, LIFE_AND_DEATH, MINDS;

        /** The schools of this family, in school order. */
        public List<School> schools() {
            // A new list on every call, filtered by the family field.
            return Arrays.stream(School.values()).filter(s -> s.family == this).toList();
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public String langKey() {
            return "family.melnevex_magic." + id();
        }
    }

    private final Family family;
    private final int accent;

    School(Family family, int accent) {
        this.family = family;
        this.accent = accent;
    }

    /** The school's id, as sent over the wire and kept in saves. */
    public String id() {
        // ONEIROMANCY gives "oneiromancy".
        return name().toLowerCase(Locale.ROOT);
    }

    /** The school's id in the mod's namespace. */
    public Identifier key() {
        // FIRE becomes melnevex_magic:fire.
        return Identifier.fromNamespaceAndPath("melnevex_magic", id());
    }

    public String langKey() {
        return "school.melnevex_magic." + id();
    }

    /** The school's colour, ARGB. */
    public int accent() {
        return accent;
    }

    public Family family() {
        return family;
    }

    /** Whether this is the common tongue, which takes no marks or rank. */
    public boolean common() {
        return this == COMMON;
    }

    /** The school with this id, or null. */
    public static @Nullable School byId(String id) {
        // A linear scan that matches case exactly, so "FIRE" gives null and only "fire" finds the
        // school.
        for (School s : values()) if (s.id().equals(id)) return s;
        return null;
    }
}
