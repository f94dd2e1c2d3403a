/*
 * Holds the Mind school's arithmetic as stateless functions: condition lengths from a base and a
 * duration, the falloff of repeated hits, and caps on mob level and charm count from arcana and
 * power.
 */
package com.melnevex.magic.school.mind;

/**
 * The arithmetic of the Mind school: how long its conditions last, how
 * repeated hits diminish, and how strong a mind a caster may bend.
 */
public final class MindRules {

    /** The afflictions a shaken mind can form. */
    public enum Affliction {
        /** Shaking hands: the holder swings slower. */
        PANIC
    }

    /** Arcana per added level a caster's charm reaches. */
    public static final int ARCANA_PER_LEVEL = 2;
    /** The level a caster with no arcana may charm at power one. */
    public static final int BASE_LEVEL = 10;
    /** Levels an elite counts above its own. */
    public static final int ELITE_LEVELS = 5;
    /** Arcana per added charm held at once. */
    public static final int ARCANA_PER_CHARM = 25;
    /** The most charms held at once. */
    public static final int MOST_CHARMS = 6;

    /** Ticks for a base length scaled by a step's duration, at least one. */
    public static int ticks(int base, double duration) {
        // A negative duration counts as zero, and the result never drops below one: base 200 at
        // duration 1.5 gives 300.
        return (int) Math.max(1, Math.round(base * Math.max(0, duration)));
    }

    /**
     * What the next hit of a kind counts for, after {@code hits} in the same
     * window: the first in full, the second half, later ones nothing.
     */
    public static double diminishing(int hits) {
        // A count of zero or below gives the full value.
        if (hits <= 0) return 1.0;
        return hits == 1 ? 0.5 : 0.0;
    }

    /** The highest mob level a caster may bend at this arcana and power. */
    public static int levelCap(int arcana, double power) {
        // Arcana 20 at power 1.0 gives 10 + 10 = 20. Power below 0.5 counts as 0.5, so at arcana 0
        // the cap never falls below 5.
        double base = BASE_LEVEL + Math.max(0, arcana) / (double) ARCANA_PER_LEVEL;
        return (int) Math.floor(base * Math.max(0.5, power));
    }

    /** Whether a mob of {@code level}, elite or not, is within {@code cap}. */
    public static boolean withinCap(int level, boolean elite, int cap) {
        // An elite of level 16 counts as 21 against the cap.
        return level + (elite ? ELITE_LEVELS : 0) <= cap;
    }

    /** How many charms a caster may hold at once. */
    public static int charmCap(int arcana) {
        // One charm plus one per 25 arcana, capped at six: arcana 50 gives 3, and arcana 200 gives
        // 6.
        return Math.min(MOST_CHARMS, 1 + Math.max(0, arcana) / ARCANA_PER_CHARM);
    }

    private MindRules() {
    }
}
