package com.melnevex.adventure.species.kit;

import com.melnevex.core.time.Seasons;

import org.jspecify.annotations.Nullable;

/**
 * The Deer's rules, free of the game: the rack of a month, and what a hit
 * with it costs.
 */
public final class DeerMath {

    /** The rack a deer wears in a month. */
    public enum Rack {
        /** No antlers. */
        SHED(0),
        /** Velvet with one tine (first third of spring). */
        VELVET_1(1),
        /** Velvet with two tines (middle third of spring). */
        VELVET_2(2),
        /** Velvet with three tines (last third of spring and summer). */
        VELVET_3(3),
        /** The rut: a hardened rack of three tines (autumn). */
        HARD(3);

        /**
         * HARD shares three tines with VELVET_3; velvet(), not tines(), tells them apart.
         */
        private final int tines;

        Rack(int tines) {
            this.tines = tines;
        }

        /** The number of tines the rack carries. */
        public int tines() {
            return tines;
        }

        /** Whether the rack is still in velvet. */
        public boolean velvet() {
            return this == VELVET_1 || this == VELVET_2 || this == VELVET_3;
        }

        /** The rack at {@code ordinal}, or {@code fallback} when no rack has that ordinal. */
        public static Rack byOrdinal(int ordinal, Rack fallback) {
            // Any ordinal outside 0 to 4, negative or too large, gives the fallback, so a damaged
            // saved value never throws.
            return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : fallback;
        }

        /**
         * Cached because values() builds a new array on every call.
         */
        public static final Rack[] VALUES = values();
    }

    private DeerMath() {}

    // --- Rack by month --------------------------------------------------------

    /**
     * The rack for a season at {@code fraction} through it: winter sheds,
     * spring grows the velvet in thirds, summer carries it whole, autumn
     * hardens it for the rut. Without a season the rack follows the moon.
     */
    public static Rack rack(Seasons.@Nullable Season season, double fraction, long dayCount) {
        // With no season, fraction is ignored and only the day count matters.
        if (season == null) return moonRack(dayCount);
        return switch (season) {
            case WINTER -> Rack.SHED;
            case SPRING -> { // the velvet grows a tine each third of spring
                // Boundaries belong to the later third: exactly 1/3 gives VELVET_2, and 2/3 or
                // more gives VELVET_3.
                if (fraction < 1.0 / 3.0) yield Rack.VELVET_1;
                yield fraction < 2.0 / 3.0 ? Rack.VELVET_2
                                : Rack.VELVET_3;
            }
            case SUMMER -> Rack.VELVET_3;
            case AUTUMN -> Rack.HARD;
        };
    }

    /**
     * The rack over an eight-day cycle: two days hard, two days shed, then
     * three days of growing velvet before the rack hardens again.
     */
    public static Rack moonRack(long dayCount) {
        // floorMod keeps negative day counts in 0 to 7, e.g. day -1 falls on 7, which is VELVET_3.
        return switch ((int) Math.floorMod(dayCount, 8L)) {
            case 0, 1 -> Rack.HARD;
            case 2, 3 -> Rack.SHED;
            case 4 -> Rack.VELVET_1;
            case 5 -> Rack.VELVET_2;
            // Only 6 and 7 reach here, so the velvet's last stage lasts two days, not one.
            default -> Rack.VELVET_3;
        };
    }

    // --- Rut: the rack as the gore ----------------------------------------

    /** Gore damage of a velvet rack. */
    public static final float GORE_VELVET = 1.0f;

    /** Gore damage of a hard rack. */
    public static final float GORE_HARD = 4.0f;

    /** Horizontal push a hard-rack gore gives its target. */
    public static final double RUT_THROW = 1.1;

    /** Upward push given along with the throw. */
    public static final double RUT_LIFT = 0.35;

    /** The gore damage a rack deals: none when shed. */
    public static float gore(Rack rack) {
        // Order counts here: HARD is checked first, because it is the one rack carrying tines
        // without velvet.
        return rack == Rack.HARD ? GORE_HARD : rack.velvet() ? GORE_VELVET : 0.0f;
    }

    /** Whether a hit gores: only a sprinting, nearly fully charged one does. */
    public static boolean gores(boolean sprinting, float attackStrength) {
        // Strictly greater, so a charge of exactly 0.9 does not gore.
        return sprinting && attackStrength > 0.9f;
    }

    // --- Shed: the antlers fall and the rack goes --------------------------

    /** Speed at which shed antlers are thrown off. */
    public static final double SHED_SPEED = 0.1;

    /** Whether going from {@code before} to {@code now} drops antlers: only a hard rack sheds them. */
    public static boolean sheds(Rack before, Rack now) {
        // A velvet rack reaching SHED drops nothing, and neither does a step from HARD to any
        // velvet stage.
        return before == Rack.HARD && now == Rack.SHED;
    }

    // --- Alarm ---------------------------------------------------------------

    /** Range, in blocks, within which the alarm marks foes to glow. */
    public static final double ALARM_GLOW_RANGE = 32;

    /** Range, in blocks, within which allies take the warning. */
    public static final double ALARM_ALLY_RANGE = 16;

    /** How long the glow lasts, in ticks; the HUD timer ends with it. */
    public static final int ALARM_GLOW_TICKS = 200;

    /** How long the alarm's Swiftness II lasts, in ticks. */
    public static final int ALARM_SPEED_TICKS = 80;

    // --- Ears ------------------------------------------------------------------

    /** Range, in blocks, within which the Deer hears a creature turn on it. */
    public static final double EARS_RANGE = 24;

    /** A creature heard turning is not heard again until this many ticks have passed. */
    public static final int EARS_REPEAT_TICKS = 200;

    // --- Prey ----------------------------------------------------------------

    /** The visibility factor of a Deer: it is seen from farther than usual. */
    public static final double PREY_SEEN = 1.15;

    // --- The moon cycle --------------------------------------------------------

    /** The length, in days, of the moon-driven rack cycle. */
    public static final int MOON_DAYS = 8;
}
