/*
 * Turns numbers and keys into the translated pieces that a price sheet and the caster's messages
 * use, and gives a body's mass from its bounding box. Every Component here is a translation key
 * built from a fixed prefix, with the given arguments handed on to it.
 */
package com.melnevex.magic.school;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The words the schools use on the price sheet and to the caster: numbers, work, places, leavings, stops. */
public final class Say {

    /** Mass per cubic metre of a body's bounding box, kg: a player's box weighs about 70 kg. */
    public static final double BODY_KG_PER_M3 = 110.0;

    /** A number for reading: whole when it is whole, else one decimal (two below one). */
    public static String n(double value) {
        // NaN and the infinities print as Java prints them, not formatted.
        if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
        // Values within 0.005 of a whole number print whole: 3.004 gives "3".
        if (Math.abs(value - Math.rint(value)) < 0.005) return String.format(Locale.ROOT, "%.0f", value);
        // Otherwise 0.456 gives "0.46" and 2.34 gives "2.3".
        return String.format(Locale.ROOT, Math.abs(value) < 1 ? "%.2f" : "%.1f", value);
    }

    /** A condition the step leaves, by its name. */
    public static Component condition(DeferredHolder<ConditionKind, ? extends ConditionKind> kind) {
        // The key is condition.<namespace>.<path>, so WET gives condition.melnevex_magic.wet.
        return Component.translatable(kind.getId().toLanguageKey("condition"));
    }

    /** Something else the step leaves behind. */
    public static Component leaves(String key, Object... args) {
        return Component.translatable("spell.melnevex_magic.leaves." + key, args);
    }

    /** What the step's work is. */
    public static Component work(String key, Object... args) {
        return Component.translatable("spell.melnevex_magic.work." + key, args);
    }

    /** How the place bears on the step. */
    public static Component place(String key, Object... args) {
        return Component.translatable("spell.melnevex_magic.place." + key, args);
    }

    /** The air of a place, in short: its pressure and oxygen. */
    public static Component air(Place place) {
        // Both figures are shown with two decimals, whatever their size.
        return Component.translatable("spell.melnevex_magic.place.air_short",
                String.format(Locale.ROOT, "%.2f", place.pressureAtm()),
                String.format(Locale.ROOT, "%.2f", place.o2Atm()));
    }

    /** Wind the cast down: the ledger keeps the first reason, told to the caster at the end. */
    public static void stop(CastContext ctx, String key, Object... args) {
        ctx.ledger().stop(Component.translatable("message.melnevex_magic.stop." + key, args));
    }

    /** A body's mass, kg, from the size of its box. */
    public static double massKg(LivingEntity body) {
        double w = body.getBbWidth(), h = body.getBbHeight();
        // A 0.6 by 1.8 player box gives 110 × 0.36 × 1.8, about 71 kg. A very small box still
        // counts as 1 kg.
        return Math.max(1, BODY_KG_PER_M3 * w * w * h);
    }

    private Say() {
    }
}
