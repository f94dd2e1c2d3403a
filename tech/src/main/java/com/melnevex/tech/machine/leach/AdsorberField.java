package com.melnevex.tech.machine.leach;

import java.util.OptionalLong;

/**
 * The leaching field, as pure functions: how load accrues while mats sit in
 * the sea, and how whole yellowcake comes off a field of mats.
 *
 * <p>Every mat's untapped load counts toward whole yellowcake, so clicking
 * any single mat takes what the whole field has gathered. Everything here
 * uses no game types.
 *
 * <p><b>Balance</b>: one yellowcake takes {@link #MATS_PER_YELLOWCAKE_A_DAY}
 * mats one Minecraft day, and a full mat holds {@link #FULL_DAYS} days of
 * load — {@link #CAPACITY}.
 */
public final class AdsorberField {
    /** Mats that gather one yellowcake in one day. */
    public static final int MATS_PER_YELLOWCAKE_A_DAY = 25;
    /** Ticks in one Minecraft day. */
    public static final long DAY_TICKS = 24000L;
    /**
     * Mat-ticks owed to one yellowcake: {@link #MATS_PER_YELLOWCAKE_A_DAY}
     * mats times {@link #DAY_TICKS}.
     */
    public static final long TICKS_PER_YELLOWCAKE = 600000L;
    /** A mat is full after this many days of leaching. */
    public static final int FULL_DAYS = 8;
    /** The most load one mat holds: {@link #FULL_DAYS} days. */
    public static final long CAPACITY = FULL_DAYS * DAY_TICKS;
    /** Upper bound on the mats in one field. */
    public static final int FIELD_MAX = 256;
    /** The block states carry {@code load} 0..STAGES, one stage per day of load. */
    public static final int STAGES = 3;

    /**
     * Static functions only; never instantiated.
     */
    private AdsorberField() {}

    /** A mat's load after {@code ticks} at sea. */
    public static long accrue(long load, long ticks) {
        // Negative load or ticks count as zero and the result never passes CAPACITY; 190000 plus
        // 5000 ticks gives 192000.
        return Math.min(CAPACITY, Math.max(0, load) + Math.max(0, ticks));
    }

    /** Whole yellowcake a field's combined load yields. */
    public static int yellowcake(long totalLoad) {
        // Floor division, saturated to int; 1250000 mat-ticks gives 2 cakes.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, totalLoad) / TICKS_PER_YELLOWCAKE);
    }

    /**
     * Spreads a cake payout over the field, mats drained front to back, so the
     * return is the untapped remainder. Throws when the payout exceeds what
     * the field holds — the caller computed {@link #yellowcake} first, so that
     * is a bug, not a case.
     */
    public static long[] take(long[] loads, int cakes) {
        // Long arithmetic because TICKS_PER_YELLOWCAKE is long, so a large cake count does not
        // overflow int.
        long owed = cakes * TICKS_PER_YELLOWCAKE;
        // Works on a copy; the caller's array is unchanged even when this throws.
        long[] left = loads.clone();
        for (int i = 0; i < left.length && owed > 0; i++) {
            // Negative entries pay nothing and are left as they are; loads {400000, 300000} paying
            // one cake leaves {0, 100000}.
            long paid = Math.min(Math.max(0, left[i]), owed);
            left[i] -= paid;
            owed -= paid;
        }
        if (owed > 0) {
            throw new IllegalArgumentException("the field holds less than " + cakes + " yellowcake");
        }
        return left;
    }

    /** The 0..3 block-state stage a load shows, one stage per day of load. */
    public static int stage(long load) {
        // Day 0 shows stage 0 and day 3 or later stays at 3; 50000 ticks shows stage 2.
        return (int) Math.min((long) STAGES, Math.max(0, load) / DAY_TICKS);
    }

    /**
     * Ticks until the next whole yellowcake, with {@code gathering} mats still
     * under capacity sharing it; empty when no mat is gathering.
     */
    public static OptionalLong ticksToNext(long totalLoad, int gathering) {
        if (gathering <= 0) {
            return OptionalLong.empty();
        }
        // An exact multiple owes a full cake, never zero.
        long owed = TICKS_PER_YELLOWCAKE - Math.max(0, totalLoad) % TICKS_PER_YELLOWCAKE;
        // Ceiling division: 599999 owed over 25 mats is 24000 ticks.
        return OptionalLong.of((owed + gathering - 1) / gathering);
    }
}
