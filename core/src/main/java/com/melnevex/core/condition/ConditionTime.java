package com.melnevex.core.condition;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Game-ticks rendered as wall time. A tick rate of zero or less falls back to 20 rather
 * than dividing by zero.
 *
 * <p>Stateless: callers pass the rate they already sampled.
 */
public final class ConditionTime {

    private ConditionTime() {
    }

    /** Whole seconds, rounded up: leaving 1.5s on the clock is 2s to sit through. */
    public static long seconds(long ticks, float tickRate) {
        float rate = tickRate > 0 ? tickRate : 20f;
        // The small epsilon keeps float error from adding a second: 40 ticks at 20 gives
        // 2.0000001, which still rounds to 2, not 3.
        return (long) Math.ceil(ticks / rate - 1.0e-6);
    }

    /**
     * {@code m:ss}, becoming {@code h:mm:ss} past the hour — a ten-minute effect reads
     * {@code 9:59}, never {@code 599s}. A negative duration never runs out and renders as
     * {@code ∞}.
     */
    public static String clock(long ticks, float tickRate) {
        if (ticks < 0) {
            return "∞";
        }
        long s = seconds(ticks, tickRate);
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Short durations for a side panel: {@code m:ss} below ten minutes, then whole minutes
     * ({@code 10m}), then whole hours capped at {@code 99h}. A negative duration renders as
     * {@code ∞}.
     */
    public static String compact(long ticks, float tickRate) {
        if (ticks < 0) {
            return "∞";
        }
        long s = seconds(ticks, tickRate);
        if (s < 600) {
            return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
        }
        if (s < 3600) {
            return s / 60 + "m";
        }
        // A duration past 99 hours still renders as 99h.
        return Math.min(99, s / 3600) + "h";
    }

    /** Elapsed time as a translatable phrase: now, seconds, minutes or hours ago. */
    public static Component ago(long ticks, float tickRate) {
        // A negative duration counts as zero elapsed and reads as now.
        long s = seconds(Math.max(0, ticks), tickRate);
        if (s < 1) {
            return Component.translatable("melnevex_core.condition.ago.now");
        }
        if (s < 60) {
            return Component.translatable("melnevex_core.condition.ago.seconds", s);
        }
        if (s < 3600) {
            return Component.translatable("melnevex_core.condition.ago.minutes", s / 60);
        }
        return Component.translatable("melnevex_core.condition.ago.hours", s / 3600);
    }
}
