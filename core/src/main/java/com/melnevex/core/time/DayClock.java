/*
 * Turns an absolute day-time tick count into a time of day, a day number, a night flag, ticks to
 * dawn and clock strings. floorMod and floorDiv keep negative times on the same 24000-tick grid as
 * positive ones.
 */
package com.melnevex.core.time;

import java.util.Locale;

/**
 * Reading a day-time tick count as a clock: 24000 ticks a day, tick 0 at dawn (06:00), tick 6000 at noon.
 */
public final class DayClock {
    /** Ticks in one day. */
    public static final int DAY_TICKS = 24000;

    /** The time of day at which night begins (18:00); from here until dawn it is before dawn. */
    private static final int DUSK = 12000;

    private DayClock() {
    }

    /** The tick within the day, 0 (dawn) to 23999; negative times fold into the day before. */
    public static int timeOfDay(long dayTime) {
        // Example: −1 gives 23999, the last tick of the previous day.
        return (int) Math.floorMod(dayTime, (long) DAY_TICKS);
    }

    /** The number of whole days passed. */
    public static long day(long dayTime) {
        // Floored, so −1 is day −1 rather than day 0.
        return Math.floorDiv(dayTime, (long) DAY_TICKS);
    }

    /** Whether the time lies in the night half of the day, between dusk and the next dawn. */
    public static boolean beforeDawn(long dayTime) {
        return timeOfDay(dayTime) >= DUSK;
    }

    /** Ticks until the next dawn; 0 at dawn itself. */
    public static long ticksToDawn(long dayTime) {
        // Negating before the modulus gives the distance to the next multiple of 24000: at 23000
        // it is 1000, and at 24000 it is 0.
        return Math.floorMod(-dayTime, (long) DAY_TICKS);
    }

    /** The time as a 24-hour clock, "HH:MM". */
    public static String hhmm(long dayTime) {
        int tod = timeOfDay(dayTime);
        // 1000 ticks make an hour and tick 0 is six o'clock.
        int hour = (tod / 1000 + 6) % 24;
        // Each tick is 0.06 of a minute, so 500 ticks into an hour reads as 30.
        int minute = (tod % 1000) * 60 / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }

    /** A span of seconds as "M:SS"; a negative span reads as zero. */
    public static String mmss(long seconds) {
        long s = Math.max(0L, seconds);
        // Minutes are not wrapped into hours, so 3725 seconds reads 62:05.
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
