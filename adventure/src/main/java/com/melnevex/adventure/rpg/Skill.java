package com.melnevex.adventure.rpg;

import com.melnevex.core.sight.SightRules;

import java.util.Locale;

/**
 * The skills. Each trains from play and grants bonuses as it climbs.
 *
 * <p>Adventure holds the eight gameplay skills; Sight is a ninth, whose perk
 * comes from the reach in Sight's own {@code SightRules}.</p>
 */
public enum Skill {
    COMBAT(0xFFEC3A52),
    ARCHERY(0xFF4FD8A2),
    MINING(0xFF9FC0DE),
    FORAGING(0xFFB3874A),
    FARMING(0xFFE5D46A),
    ARCANA(0xFFAA8CFF),
    ENGINEERING(0xFFD9824B),
    EXPLORING(0xFF6FB7E8),
    SIGHT(0xFF58D8E0);

    public static final Skill[] VALUES = values();
    /** Number of skills. */
    public static final int COUNT = VALUES.length;

    public static final int MAX_LEVEL = 50;
    public static final int[] MILESTONES = {10, 25, 50};

    private final int color;

    Skill(int argb) {
        color = argb;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int color() {
        return color;
    }

    public String langKey() {
        return "skill.melnevex_adventure." + id();
    }

    /** XP needed to advance from n to n+1. */
    public static long costOfLevel(int n) {
        // Level 1 costs 44 and level 2 costs 96; n below 1 costs nothing.
        return n < 1 ? 0 : 40L * n + 4L * n * n;
    }

    /** Total XP required to have reached level. */
    public static long totalForLevel(int level) {
        // Clamped, so totals above MAX_LEVEL equal the total for level 50.
        long l = Math.clamp(level, 0, MAX_LEVEL);
        // Closed-form sum of costOfLevel over 1..l, e.g. level 2 is 20·6 + 4·30/6 = 140 = 44 + 96.
        return 20 * l * (l + 1) + 4 * l * (l + 1) * (2 * l + 1) / 6;
    }

    /** The level a total-XP value corresponds to. */
    public static int levelFor(long xp) {
        int level = 0;
        // Linear scan of at most fifty levels; any XP past the level-50 total still returns 50.
        for (int l = 1; l <= MAX_LEVEL && totalForLevel(l) <= xp; l++) level = l;
        return level;
    }

    /** Fraction of progress from current level to the next, 0..1. */
    public static float progress(long xp) {
        int level = levelFor(xp);
        if (level >= MAX_LEVEL) return 1.0f;
        // Level 0 divides by costOfLevel(1), so it never divides by zero.
        return Math.clamp((float) (xp - totalForLevel(level)) / costOfLevel(level + 1), 0.0f, 1.0f);
    }

    /**
     * Magnitude of the passive perk a level grants, as a fraction: Sight's is
     * its {@code SightRules} reach over a hundred, Arcana's 0.6% a level, the
     * others' 1% a level.
     */
    public double perk(int level) {
        int l = Math.clamp(level, 0, MAX_LEVEL);
        if (this == SIGHT) return 0.01 * SightRules.reach(l, false);
        // At level 50 Arcana gives 0.3, the other skills 0.5.
        return this == ARCANA ? 0.006 * l : 0.01 * l;
    }

    /**
     * The perk in its shown units: whole percent for most skills, metres for
     * Exploring.
     */
    public long perkShown(int level) {
        // Exploring shows 64 metres a level, 3200 at level 50, rather than a percent.
        if (this == EXPLORING) return EXPLORING_METRES * Math.clamp(level, 0, MAX_LEVEL);
        return Math.round(perk(level) * 100);
    }

    /** Exploring: metres shown per level of the perk. */
    public static final int EXPLORING_METRES = 64;

    public static int milestones(int level) {
        int n = 0;
        for (int m : MILESTONES) if (level >= m) n++;
        return n;
    }

    public static Skill byId(String id) {
        for (Skill s : VALUES) if (s.id().equals(id)) return s;
        // An unknown id gives null, and callers must handle it.
        return null;
    }
}
