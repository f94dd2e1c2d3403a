package com.melnevex.tech.tool;

import java.util.Locale;

/**
 * <p>The drill's numbers without a world or a UI: break time, energy cost per block, battery charging, meter width
 * and unit labels.</p>
 *
 * <p>A block takes {@code hardness * SECONDS_PER_HARDNESS / speed(tip, motor)} seconds, and its energy cost is that
 * time at the motor's draw ({@code milliwatts * seconds}, in millijoules).</p>
 */
public final class DrillMath {
    /** Break time: 1.5 seconds per point of block hardness at speed 1. */
    public static final double SECONDS_PER_HARDNESS = 1.5;
    // Hardness of plain stone.
    public static final float STONE_HARDNESS = 1.5F;

    // Millijoules per joule - the internal energy unit; every label prints joules and watts.
    public static final long MJ_PER_J = 1000L;

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private DrillMath() {
    }

    /** What a tip may break, ordered from lowest to highest. */
    public enum Level {
        /**
         * Declaration order is the ranking; a later constant outranks every earlier one, so
         * inserting a level shifts every comparison by ordinal.
         */
        STONE,
        IRON,
        DIAMOND,
        NETHERITE
    }

    /** The five drill tips: a mining level and a speed in hardness points per second. */
    public enum Tip {
        STONE(Level.STONE, 4.0F),
        IRON(Level.IRON, 6.0F),
        /**
         * Gold mines only at iron level but is faster than iron: 8 against 6 hardness points per
         * second.
         */
        GOLD(Level.IRON, 8.0F),
        DIAMOND(Level.DIAMOND, 9.0F),
        NETHERITE(Level.NETHERITE, 10.0F);

        private final Level level;
        private final float speed;

        Tip(Level level, float speed) {
            this.level = level;
            this.speed = speed;
        }

        public Level level() {
            return level;
        }

        /** Hardness points per second, before the motor multiplier. */
        public float speed() {
            return speed;
        }

        /**
         * One-based index for display and lookup; reordering the constants renumbers every tip.
         */
        public int number() {
            return ordinal() + 1;
        }
    }

    /** The drivetrain: speed multiplier and steady draw (milliwatts). A block's energy cost is draw times break
     *  time. */
    public enum Motor {
        /**
         * Faster motors draw more than they save: stone at a stone tip costs 20000 * 1.5 * 1.5 / 5
         * = 9000 mJ with SMALL, but 60000 * 2.25 / 10 = 13500 mJ with HIGH_SPEED.
         */
        SMALL(1.25F, 20_000L),
        GEARED(1.75F, 35_000L),
        HIGH_SPEED(2.5F, 60_000L);

        private final float multiplier;
        private final long milliwatts;

        Motor(float multiplier, long milliwatts) {
            this.multiplier = multiplier;
            this.milliwatts = milliwatts;
        }

        public float multiplier() {
            return multiplier;
        }

        public long milliwatts() {
            return milliwatts;
        }

        public int number() {
            return ordinal() + 1;
        }
    }

    /** The cells. Capacity in joules, charge rate in milliwatts; a charge tick is a twentieth of a second, so one
     *  tick takes a twentieth of the rate in joules. */
    public enum Battery {
        /**
         * Each cell charges to full in ten seconds: 3000 J at 300 W, 20000 J at 2000 W.
         */
        LEAD_ACID(3_000L, 300_000L),
        NICKEL_IRON(8_000L, 800_000L),
        SILVER_ZINC(20_000L, 2_000_000L);

        private final long capacityJ;
        private final long chargeMilliwatts;

        Battery(long capacityJ, long chargeMilliwatts) {
            this.capacityJ = capacityJ;
            this.chargeMilliwatts = chargeMilliwatts;
        }

        /**
         * Capacity is stored in joules and multiplied up to millijoules, the unit every charge
         * comparison uses.
         */
        public long capacityMj() {
            return capacityJ * MJ_PER_J;
        }

        public long chargeMilliwatts() {
            return chargeMilliwatts;
        }

        /** Whole joules accepted per charge tick (a twentieth of a second), rounded down. */
        public int chargeJoulesPerTick() {
            // Divides before casting, so the long never overflows the int: LEAD_ACID gives 300000
            // / 20 / 1000 = 15 J per tick.
            return (int) (chargeMilliwatts / 20L / MJ_PER_J);
        }

        public int number() {
            return ordinal() + 1;
        }
    }

    /* ===== the work ===== */

    /** Tip speed under a motor, in hardness points per second - the number the meter prints. */
    public static float speed(Tip tip, Motor motor) {
        return tip.speed() * motor.multiplier();
    }

    /** Seconds to break a block (zero when hardness or speed is not positive). */
    public static double seconds(float hardness, float speed) {
        if (hardness <= 0.0F || speed <= 0.0F) {
            return 0.0;
        }
        // Example: stone (1.5) with a diamond tip and geared motor, speed 15.75, takes 1.5 * 1.5 /
        // 15.75 ≈ 0.143 s.
        return SECONDS_PER_HARDNESS * hardness / speed;
    }

    /** Millijoules one block costs: the motor's draw over the break time, rounded, never below 1 for a block with
     *  positive hardness. */
    public static long costMj(float hardness, Tip tip, Motor motor) {
        if (hardness <= 0.0F) {
            return 0L;
        }
        double mj = motor.milliwatts() * seconds(hardness, speed(tip, motor));
        // The floor of 1 keeps a very fast setup from mining for free, which would make blocks()
        // report unlimited.
        return Math.max(1L, Math.round(mj));
    }

    /** How many whole blocks the stored charge pays for; Long.MAX_VALUE when a block costs nothing. */
    public static long blocks(long storedMj, float hardness, Tip tip, Motor motor) {
        long cost = costMj(hardness, tip, motor);
        // Negative stored charge is treated as empty rather than yielding a negative block count.
        return cost == 0L ? Long.MAX_VALUE : Math.max(0L, storedMj) / cost;
    }

    /* ===== battery charge ===== */

    /** Stored charge after clamping into the battery's capacity. */
    public static long clamp(long storedMj, Battery battery) {
        return Math.clamp(storedMj, 0L, battery.capacityMj());
    }

    /** Whole joules one charge tick may take: the battery's per-tick rate, capped by the room it has left. */
    public static int chargeRequestJ(long storedMj, Battery battery) {
        // Room is floored to whole joules, so a battery less than one joule short of full requests
        // nothing and never overfills.
        long roomJ = Math.max(0L, battery.capacityMj() - storedMj) / MJ_PER_J;
        return (int) Math.min(battery.chargeJoulesPerTick(), roomJ);
    }

    /** Fill fraction of a battery's charge. */
    public static double fraction(long storedMj, Battery battery) {
        // Guards the division; the clamp keeps an over-full or negative value inside the bar's 0
        // to 1 range.
        return battery.capacityMj() <= 0L ? 0.0 : Math.clamp((double) storedMj / battery.capacityMj(), 0.0, 1.0);
    }

    /** Visible bar width: zero only for empty, at least one pixel for any charge. */
    public static int barWidth(long storedMj, long capacityMj) {
        if (capacityMj <= 0L || storedMj <= 0L) {
            return 0;
        }
        // Thirteen pixels is full; the lower bound of 1 keeps a nearly empty but non-empty cell
        // visible, e.g. 1 mJ of 3000000.
        return Math.clamp(Math.round(13.0 * storedMj / capacityMj), 1, 13);
    }

    /* ===== unit labels ===== */

    /** A charge as joules below a thousand, as kilojoules from there; whole values print without a decimal. */
    public static String joules(long mj) {
        double j = mj / (double) MJ_PER_J;
        if (Math.abs(j) < 1000.0) {
            // Whole values drop the decimal: 1500 mJ prints "1.5 J", 2000 mJ prints "2 J".
            return String.format(Locale.ROOT, j == Math.rint(j) ? "%.0f J" : "%.1f J", j);
        }
        double kj = j / 1000.0;
        // At and above a thousand joules, 20000000 mJ prints "20 kJ" and 8500000 mJ prints "8.5
        // kJ".
        return String.format(Locale.ROOT, kj == Math.rint(kj) ? "%.0f kJ" : "%.1f kJ", kj);
    }

    /** A steady draw as watts, kW from a thousand; whole values print without a decimal. */
    public static String watts(long milliwatts) {
        double w = milliwatts / (double) MJ_PER_J;
        // Example: 35000 mW prints "35 W"; 2000000 mW prints "2 kW".
        if (w >= 1000.0) {
            double kw = w / 1000.0;
            return String.format(Locale.ROOT, kw == Math.rint(kw) ? "%.0f kW" : "%.1f kW", kw);
        }
        return String.format(Locale.ROOT, w == Math.rint(w) ? "%.0f W" : "%.1f W", w);
    }
}
