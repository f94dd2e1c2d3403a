package com.melnevex.tech.tier;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * One statement about a tier: a translation key, a number, a unit, and which direction of the
 * number is better ({@link Better}); whether a change is an upgrade is decided by {@link #verdict}.
 */
public record TierStat(String key, double value, Unit unit, Better better) {

    /** The unit a number is shown in. */
    public enum Unit {
        COUNT, SECONDS, WATTS, JOULES, ITEMS_PER_MINUTE, ITEMS, MILLIBUCKETS_PER_SECOND
    }

    /** Which side of the scale is better: more, less, or neither. */
    public enum Better {
        HIGHER, LOWER, NEITHER
    }

    /** More is better. */
    public static TierStat more(String key, double value, Unit unit) {
        return new TierStat(key, value, unit, Better.HIGHER);
    }

    /** Less is better. */
    public static TierStat less(String key, double value, Unit unit) {
        return new TierStat(key, value, unit, Better.LOWER);
    }

    /** A descriptive fact with no better side. */
    public static TierStat neutral(String key, double value, Unit unit) {
        return new TierStat(key, value, unit, Better.NEITHER);
    }

    /** The stat's name: {@code tier.melnevex_tech.stat.<key>}. */
    public MutableComponent label() {
        return Component.translatable("tier.melnevex_tech.stat." + key);
    }

    /** The formatted value in its unit. */
    public MutableComponent text() {
        return text(value);
    }

    /**
     * The switch covers every Unit, so adding a unit means adding a case here.
     */
    private MutableComponent text(final double v) {
        return switch (unit) {
            case COUNT -> Component.literal(number(v));
            case SECONDS -> Component.literal(number(v) + " s");
            case WATTS -> Component.literal(si(v) + "W");
            case JOULES -> Component.literal(si(v) + "J");
            case ITEMS_PER_MINUTE -> Component.translatable("tier.melnevex_tech.unit.items_per_minute", number(v));
            case ITEMS -> Component.translatable("tier.melnevex_tech.unit.items", number(v));
            case MILLIBUCKETS_PER_SECOND ->
                Component.translatable("tier.melnevex_tech.unit.millibuckets_per_second", number(v));
        };
    }

    /** The short form: {@code tier.melnevex_tech.stat.<key>.short} with the value filled in. */
    public MutableComponent shortText() {
        return Component.translatable("tier.melnevex_tech.stat." + key + ".short", text());
    }

    /** A label and value line. */
    public MutableComponent line() {
        return Component.translatable("tier.melnevex_tech.stat_line", label(), text());
    }

    /** An upgrade line: label, old value and new value. A percentage is appended only for stats
        with a better side, a non-zero old value and a non-count unit, when it rounds to non-zero. */
    public static MutableComponent change(final TierStat from, final TierStat to) {
        MutableComponent out = Component.translatable("tier.melnevex_tech.stat_change",
                from.label(), from.text(), to.text());
        // Skips the percentage for a zero old value, which would divide by zero.
        if (from.better != Better.NEITHER && from.value != 0.0 && from.unit != Unit.COUNT) {
            // Example: 60 → 90 gives +50; 10 → 9.96 rounds to 0 and is not shown.
            long pct = Math.round((to.value - from.value) / from.value * 100.0);
            if (pct != 0) {
                out.append(Component.translatable("tier.melnevex_tech.stat_percent",
                        (pct > 0 ? "+" : "\u2212") + Math.abs(pct)));
            }
        }
        return out;
    }

    /**
     * +1 when the change is an upgrade, −1 when it is not, 0 when nothing moved or no side is
     * better — `better` is the judge.
     */
    public static int verdict(final TierStat from, final TierStat to) {
        // The direction is taken from `from`; a `to` with a different `better` is not considered.
        if (to.value == from.value || from.better == Better.NEITHER) {
            return 0;
        }
        boolean up = to.value > from.value;
        // Example: LOWER with 10 → 8 gives up=false, and false == false gives +1.
        return up == (from.better == Better.HIGHER) ? 1 : -1;
    }

    /** Whole numbers and values of 100 or more without decimals, otherwise one decimal place; always `Locale.ROOT`. */
    public static String number(final double v) {
        // Example: 3.97 → "4", 150.4 → "150", 2.5 → "2.5".
        if (Math.abs(v) >= 100.0 || Math.abs(v - Math.rint(v)) < 0.05) {
            return Long.toString(Math.round(v));
        }
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** An SI-prefixed magnitude: 60 000 → "60 k", 2 999 460 → "3 M", small values unprefixed. */
    public static String si(final double v) {
        double a = Math.abs(v);
        if (a >= 1_000_000.0) {
            // Example: 2 999 460 / 1e6 = 2.99946, which is within 0.05 of 3 and so shows as "3 M".
            return number(v / 1_000_000.0) + " M";
        }
        if (a >= 1_000.0) {
            return number(v / 1_000.0) + " k";
        }
        // The trailing space keeps "W"/"J" spaced the same way as the prefixed forms.
        return number(v) + " ";
    }
}
