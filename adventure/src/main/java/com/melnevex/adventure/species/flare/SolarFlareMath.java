package com.melnevex.adventure.species.flare;

/**
 * The pure half of the Solar Flare: window placement, forecast phases and the pulse wave. No Minecraft
 * types.
 *
 * <p>Windows recur once per simulated cycle of {@link #CYCLE_DAYS} days, each rolled deterministically
 * from {@code (world seed, cycle index)}. The simulated day is {@code periodTicks / clockRate} ticks,
 * clamped to a fixed range.
 */
public final class SolarFlareMath {

    /**
     * The warning window before a flare strikes, in ticks.
     */
    public static final int WARNING_TICKS = 30 * 20;

    /**
     * A natural flare's duration range, in ticks.
     */
    public static final int MIN_DURATION_TICKS = 60 * 20;
    /**
     * Both bounds are inclusive: the duration draw spans 2401 values, from 1200 to 2400 ticks.
     */
    public static final int MAX_DURATION_TICKS = 120 * 20;

    /**
     * The pulse: a square wave that is on for {@link #PULSE_TICKS} out of every {@link #PULSE_PERIOD_TICKS}.
     */
    public static final int PULSE_PERIOD_TICKS = 8 * 20;
    /**
     * With a period of 160 and pulse of 40 ticks, an actor is in a pulse a quarter of the time.
     */
    public static final int PULSE_TICKS = 2 * 20;

    /**
     * Length of a flare cycle in simulated days; each cycle holds one natural flare.
     */
    public static final int CYCLE_DAYS = 8;

    public enum Phase { QUIET, WARNING, ACTIVE }

    /**
     * Sentinel start/end for "no forced flare".
     */
    public static final long NONE = Long.MIN_VALUE;

    public record Forecast(Phase phase, long start, long end, boolean forced) {
        public boolean active() { return phase == Phase.ACTIVE; }

        /**
         * Ticks until the forecast's next boundary: the strike while not active, the end while active.
         */
        public long remaining(long now) { return Math.max(0, (active() ? end : start) - now); }
    }

    public record Window(long start, long end) {}

    /**
     * Lower/upper clamps on the simulated day, in ticks: 2 minutes to 48 hours.
     */
    private static final int MIN_DAY_TICKS = 2 * 60 * 20;
    private static final int MAX_DAY_TICKS = 48 * 60 * 60 * 20;

    /**
     * The simulated day in ticks: {@code periodTicks / clockRate}, clamped to
     * {@code [MIN_DAY_TICKS, MAX_DAY_TICKS]}. A non-positive period counts as 1, and a non-finite or
     * non-positive rate as 1.0.
     */
    public static int dayTicks(int periodTicks, float clockRate) {
        double rate = Float.isFinite(clockRate) && clockRate > 0 ? clockRate : 1.0;
        // With a period of 24000 and rate 2.0 the day is 12000 ticks; anything under 2400 or over
        // 3456000 is clamped.
        return (int) Math.clamp(Math.round(Math.max(1, periodTicks) / rate), MIN_DAY_TICKS, MAX_DAY_TICKS);
    }

    /**
     * The natural flare window for {@code cycle}: it starts between 2 and 6 simulated days into the
     * cycle and lasts between {@link #MIN_DURATION_TICKS} and {@link #MAX_DURATION_TICKS}, both drawn
     * deterministically from {@code (seed, cycle)}.
     */
    public static Window window(long seed, long cycle, int dayTicks) {
        // Clamped again so direct callers get the same placement as forecast.
        long day = Math.clamp(dayTicks, MIN_DAY_TICKS, MAX_DAY_TICKS);
        long draw = mix(seed ^ mix(cycle));
        // The start offset lies in [2 days, 6 days), so a window never begins in the first two or
        // last two days of its cycle.
        long startOffset = 2 * day + Math.floorMod(draw, 4 * day);
        // An 8-day cycle with a start below 6 days and a duration of at most 2400 ticks against a
        // day of at least 2400 means a window always ends inside its own cycle.
        long start = cycle * (CYCLE_DAYS * day) + startOffset;
        long duration = MIN_DURATION_TICKS
                + Math.floorMod(mix(seed ^ mix(cycle) ^ 0x63a7dd8bcb5f13d9L),
                MAX_DURATION_TICKS - MIN_DURATION_TICKS + 1);
        return new Window(start, start + duration);
    }

    /**
     * The forecast at time {@code now}. A forced window in progress is reported as active. Otherwise the
     * next natural window ending after {@code max(now, suppressedUntil)} is forecast, and it stays quiet
     * until {@code suppressedUntil} has passed.
     */
    public static Forecast forecast(long now, long seed, int dayTicks,
                                    long forcedStart, long forcedEnd, long suppressedUntil) {
        // A forced window wins over everything, including suppression. The NONE sentinel for both
        // start and end makes this range empty.
        if (forcedStart <= now && now < forcedEnd) {
            return new Forecast(Phase.ACTIVE, forcedStart, forcedEnd, true);
        }
        int day = (int) Math.clamp(dayTicks, MIN_DAY_TICKS, MAX_DAY_TICKS);
        long naturalNow = Math.max(now, suppressedUntil);
        // floorDiv keeps negative times in the correct cycle.
        long cycle = Math.floorDiv(naturalNow, CYCLE_DAYS * (long) day);
        Window w = window(seed, cycle, day);
        // Once this cycle's window has ended, the next cycle's window is forecast instead.
        if (naturalNow >= w.end()) w = window(seed, cycle + 1, day);
        Phase phase = Phase.QUIET;
        // While suppressed the phase stays quiet, but the window times are still reported.
        if (now >= suppressedUntil) {
            if (now >= w.start()) {
                phase = Phase.ACTIVE;
            } else if (now >= w.start() - WARNING_TICKS) {
                phase = Phase.WARNING;
            }
        }
        return new Forecast(phase, w.start(), w.end(), false);
    }

    /**
     * Ticks left in the current pulse at {@code now} for an actor whose pulse is offset by
     * {@code actorSalt}, or 0 between pulses.
     */
    public static int glitchTicksRemaining(long now, long actorSalt) {
        // Each actor gets a fixed offset within the period, so their pulses are staggered.
        long offset = Math.floorMod(mix(actorSalt), PULSE_PERIOD_TICKS);
        int phase = (int) ((Math.floorMod(now, PULSE_PERIOD_TICKS) + offset) % PULSE_PERIOD_TICKS);
        // At the start of a pulse this is 40, counting down to 1 on its last tick.
        return phase < PULSE_TICKS ? PULSE_TICKS - phase : 0;
    }

    /**
     * A tick span as whole seconds, rounded up; non-positive spans are 0.
     */
    public static long seconds(long ticks) {
        // Rounds up: 1 to 20 ticks is 1 second, and 21 ticks is 2.
        return ticks <= 0 ? 0 : 1 + (ticks - 1) / 20;
    }

    /**
     * SplitMix64 finalizer, so the per-cycle draws are uncorrelated.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    private SolarFlareMath() {}
}
