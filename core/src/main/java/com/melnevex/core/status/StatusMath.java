package com.melnevex.core.status;

/**
 * The numbers behind the status conditions: thresholds, chances and the small formulas that use them.
 */
public final class StatusMath {
    /** One Minecraft day in ticks. */
    public static final long DAY = 24_000;

    /** Days without fresh food before the first Scurvy stage. */
    public static final double SCURVY_DAYS = 3.0;

    /** Days without fresh food before the second Scurvy stage. */
    public static final double SCURVY_WORSE_DAYS = 5.0;

    /** The window, in ticks, within which sweets count toward a rush. */
    public static final int SWEET_WINDOW = 1800;

    /** Sweets within the window that bring a sugar rush. */
    public static final int SWEETS_FOR_RUSH = 4;

    /** Nights without sleep before Sleepless. */
    public static final int SLEEPLESS_NIGHTS = 3;

    /** Food poisonings survived before Iron Stomach. */
    public static final int IRON_STOMACH_AFTER = 5;

    /** The goat ram count threshold. */
    public static final int GOAT_RAMS = 10;

    /** The share used by Iron Stomach. */
    public static final double IRON_STOMACH_SHARE = 0.2;

    /** The chance that a bite passes on Rabies, at zero armour. */
    public static final double RABIES_BITE_CHANCE = 0.03;

    /**
     * The chance per contact of Tick Fever, with bare legs.
     */
    public static final double TICK_CHANCE = 0.004;

    /** The chance per contact of Tick Fever with covered legs, a fifth of the bare one. */
    private static final double TICK_ARMORED = 0.0008;

    /** The scurvy stage of a freshness deficit at full appetite. */
    public static int scurvyStage(long oldestDeficitTicks) {
        return scurvyStage(oldestDeficitTicks, 1.0);
    }

    /** The scurvy stage at an appetite: thresholds read on the felt clock, so a half appetite needs ten days instead of five. A zero appetite gives no stage. */
    public static int scurvyStage(long oldestDeficitTicks, double hungerFactor) {
        if (hungerFactor <= 0) {
            return 0;
        }
        // The felt clock: 5 days at factor 0.5 counts as 2.5, below stage 1.
        double earned = oldestDeficitTicks * hungerFactor;
        if (earned >= SCURVY_WORSE_DAYS * DAY) {
            return 2;
        }
        return earned >= SCURVY_DAYS * DAY ? 1 : 0;
    }

    /**
     * The meter toward the first Scurvy stage at full appetite, from 0 to 1.
     */
    public static float scurvyMeter(long oldestDeficitTicks) {
        return scurvyMeter(oldestDeficitTicks, 1.0);
    }

    /** The meter at an appetite: full at three felt days. A zero appetite carries no meter. */
    public static float scurvyMeter(long oldestDeficitTicks, double hungerFactor) {
        if (hungerFactor <= 0) {
            return 0.0F;
        }
        // Full at three felt days (72000 ticks); a longer deficit stays at 1.
        return (float) Math.clamp((oldestDeficitTicks * hungerFactor) / (SCURVY_DAYS * DAY), 0.0, 1.0);
    }

    /** Sweets eaten within SWEET_WINDOW ticks up to now. */
    public static int sweetsWithin(long[] sweetTimes, long now) {
        int n = 0;
        for (long t : sweetTimes) {
            // The window is open at the far end: with now 2000, times 201 to 2000 count, 200 does
            // not.
            if (t > now - SWEET_WINDOW && t <= now) {
                n++;
            }
        }
        return n;
    }

    /** The nights-awake count after a night: a sleep resets it, otherwise it grows by one.
     */
    public static int nightsAwake(int before, boolean slept) {
        return slept ? 0 : before + 1;
    }

    /**
     * The per-bite Rabies chance against {@code armor} points of worn defence; armour cuts it by at most 80%.
     */
    public static double rabiesChance(double armor) {
        // Negative armour counts as zero; 20 or more points hits the 80% cap, 0.03 down to 0.006.
        return RABIES_BITE_CHANCE * (1 - Math.min(0.8, Math.max(0, armor) / 25.0));
    }

    /** The tick chance per contact, lower with covered legs. */
    public static double tickChance(boolean legsCovered) {
        // 0.0008 is a fifth of 0.004.
        return legsCovered ? TICK_ARMORED : TICK_CHANCE;
    }

    private StatusMath() {}
}
