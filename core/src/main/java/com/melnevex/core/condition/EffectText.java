package com.melnevex.core.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.TooltipFlag;

/**
 * Sentences describing running effects.
 *
 * <p>Vanilla effects with a built-in line use a {@code melnevex_core.condition.effect.<name>} key.
 * Any other effect uses its own {@code <key>.description} translation when one exists, followed by
 * its attribute modifiers rendered with their own attribute names.
 */
public final class EffectText {

    /** Effects whose text is a single self-contained sentence (no numbers). */
    private static final Set<String> PLAIN = Set.of(
            "nausea", "fire_resistance", "water_breathing", "invisibility", "blindness",
            "night_vision", "glowing", "slow_falling", "dolphins_grace", "bad_omen",
            "hero_of_the_village", "darkness", "trial_omen", "raid_omen", "wind_charged",
            "weaving", "oozing", "infested", "breath_of_the_nautilus");

    private EffectText() {
    }

    /** The translation key for a vanilla effect: {@code melnevex_core.condition.effect.<name>}. */
    public static String key(String vanillaName) {
        return "melnevex_core.condition.effect." + vanillaName;
    }

    /**
     * The sentences describing one running effect: the built-in line for a vanilla effect, otherwise
     * the effect's own description and what its attribute modifiers do. An empty list means the effect
     * has no id or nothing to say.
     */
    public static List<Component> does(Holder<MobEffect> effect, int amplifier) {
        List<Component> out = new ArrayList<>();
        // The id comes from Conditions.effectId; an effect without one produces no text at all.
        Identifier id = Conditions.effectId(effect).orElse(null);
        if (id == null) {
            return out;
        }
        // A vanilla effect missing from the built-in table falls through to the description and
        // modifier text used for other effects.
        if (id.getNamespace().equals("minecraft")) {
            Component line = vanilla(id.getPath(), amplifier);
            if (line != null) {
                out.add(line);
                // Returns early, so modifier text is never added for a vanilla effect that has a
                // built-in line.
                return out;
            }
        }
        // the effect describes itself if its mod ships a description translation
        String jeed = id.toLanguageKey("effect") + ".description";
        if (Language.getInstance().has(jeed)) {
            out.add(Component.translatable(jeed));
        }
        out.addAll(modifiers(effect, amplifier));
        return out;
    }

    /**
     * Every attribute modifier the effect applies at {@code amplifier}, as components in that
     * attribute's own name and the vanilla value formats. Nothing while the effect applies none.
     */
    public static List<Component> modifiers(Holder<MobEffect> effect, int amplifier) {
        List<Component> out = new ArrayList<>();
        effect.value().createModifiers(amplifier, (attribute, modifier)
                -> out.add(attribute.value().toComponent(modifier, TooltipFlag.NORMAL)));
        return out;
    }

    /** True when the vanilla effect has a built-in line. */
    public static boolean hasVanillaLine(String name) {
        // Any amplifier works for this check, because whether a line exists depends only on the
        // name.
        return vanilla(name, 0) != null;
    }

    /** {@code amplifier} is the raw amplifier; the displayed level is {@code amplifier + 1}. */
    static Component vanilla(String name, int amplifier) {
        // Clamping keeps the shifts below in range. Without it, a negative amplifier would shift
        // by a negative count and a large one would overflow the result.
        int amp = Math.clamp(amplifier, 0, 20);
        int level = amp + 1;
        String key = key(name);
        if (PLAIN.contains(name)) {
            return Component.translatable(key);
        }
        return switch (name) {
            case "speed" -> Component.translatable(key, 20 * level);
            // Capped at 100. For example, level 7 gives 105, which is shown as 100.
            case "slowness" -> Component.translatable(key, Math.min(100, 15 * level));
            case "haste" -> Component.translatable(key, 20 * level, 10 * level);
            case "mining_fatigue" -> Component.translatable(key,
                    number(100.0 * (amp == 0 ? 0.3 : amp == 1 ? 0.09 : amp == 2 ? 0.0027 : 8.1E-4)),
                    10 * level);
            case "strength" -> Component.translatable(key, 3 * level);
            case "weakness" -> Component.translatable(key, 4 * level);
            // Doubles with each amplifier step: 4, 8, 16, and so on.
            case "instant_health" -> Component.translatable(key, 4 << amp);
            case "instant_damage" -> Component.translatable(key, 6 << amp);
            case "jump_boost" -> Component.translatable(key, level);
            // For example, amplifier 0 gives 50 ticks, which is every 2.5 seconds. Amplifier 6 or
            // higher shifts down to 0 and is shown as every tick.
            case "regeneration" -> Component.translatable(key, every(50 >> amp));
            case "poison" -> Component.translatable(key, every(25 >> amp));
            case "wither" -> Component.translatable(key, every(40 >> amp));
            case "resistance" -> Component.translatable(key, Math.min(100, 20 * level));
            // For example, level 3 gives 13.333…, which is shown as 13.33.
            case "hunger" -> Component.translatable(key, number(40.0 / level));
            case "health_boost", "absorption" -> Component.translatable(key, 4 * level);
            case "saturation", "levitation", "luck", "unluck" -> Component.translatable(key, level);
            case "conduit_power" -> Component.translatable(key, 20 * level);
            default -> null;
        };
    }

    /** An interval in ticks as a cadence: every tick, or every so many seconds. */
    static Component every(int ticks) {
        // Zero and negative intervals are also shown as every tick.
        if (ticks <= 1) {
            return Component.translatable("melnevex_core.condition.every_tick");
        }
        // For example, 25 ticks gives 1.25 seconds.
        return Component.translatable("melnevex_core.condition.every_seconds", number(ticks / 20.0));
    }

    /** A number as a bare integer, or with at most two decimals and no trailing zeros. */
    static String number(double v) {
        // Whole values skip the formatting. For example, 4.0 is shown as "4".
        if (v == Math.rint(v)) {
            return Long.toString(Math.round(v));
        }
        // Locale.ROOT always gives a dot as the decimal separator, which the zero-trimming below
        // depends on. For example, 1.5 becomes "1.50", then "1.5".
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.endsWith("0")) {
            s = s.substring(0, s.length() - 1);
        }
        // Removes a dot left with nothing after it, but whole values were already handled above.
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}
