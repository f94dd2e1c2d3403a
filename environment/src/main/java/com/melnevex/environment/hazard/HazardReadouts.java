package com.melnevex.environment.hazard;

import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;
import com.melnevex.environment.hazard.canary.Canary;
import com.melnevex.environment.hazard.ground.RockStress;
import com.melnevex.environment.hazard.lamp.Flame;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * What a Davy lamp, a canary, or a geophone <em>says</em> – as words, built on the rules that
 * already compute them.
 */
public final class HazardReadouts {

    private static final String MESSAGE = "message.melnevex_environment.";

    private HazardReadouts() {
    }

    /** The flame in a Davy lamp, in words. */
    public static Component lamp(Reading reading) {
        return lamp(reading.gas());
    }

    public static Component lamp(GasMix air) {
        return switch (Flame.of(air)) {
            // An OUT flame caused by methane above 15% is reported as too rich; otherwise it is
            // blamed on low oxygen.
            case OUT -> air.methane() > 0.15
                    ? message("davy_lamp.out_rich", percent(air.methane()))
                    : message("davy_lamp.out", percent(air.oxygen()));
            case DIM -> message("davy_lamp.dim", percent(air.oxygen()));
            case STEADY -> message("davy_lamp.steady");
            case CAP -> message("davy_lamp.cap",
                    String.format(Locale.ROOT, "%.0f mm", Flame.capMm(air.methane())),
                    percent(air.methane()));
            case FLARE -> message("davy_lamp.flare", percent(air.methane()));
        };
    }

    /** The canary's mood, keyed by its serialized name. */
    public static Component canary(Canary.Mood mood) {
        return message("canary_cage." + mood.getSerializedName());
    }

    /** The state a geophone tells its wearer. */
    public static Component geophone(double coverM, double strain, double index) {
        // A non-positive index is replaced by one estimated from the cover depth, using fixed 120
        // and 49 inputs.
        double d = index > 0.0 ? index : RockStress.burstIndex(coverM, 120.0, 49);
        String dText = String.format(Locale.ROOT, "%.2f", d);
        double ticks = RockStress.ticksPerMinute(strain);
        if (ticks <= 0.0) {
            // In a quiet reading, depth separates "quiet deep" (index 0.4 or more) from plain
            // quiet.
            return d >= 0.4
                    ? message("geophone.quiet_deep", dText, Units.metres(coverM))
                    : message("geophone.quiet", dText, Units.metres(coverM));
        }
        // Thresholds check the highest first: 0.8 and above means burst, 0.5 and above means
        // strained.
        String key = strain >= 0.8 ? "geophone.burst"
                : strain >= 0.5 ? "geophone.strained"
                        : "geophone.ticking";
        return message(key,
                String.format(Locale.ROOT, "%.0f", ticks),
                dText,
                Units.metres(coverM));
    }

    public static Component message(String key, Object... args) {
        return Component.translatable(MESSAGE + key, args);
    }

    /** A share as a percentage with one decimal. */
    public static String percent(double share) {
        // 0.123 gives "12.3%".
        return String.format(Locale.ROOT, "%.1f%%", share * 100.0);
    }

    /** A share in parts per million. */
    public static String ppm(double share) {
        // 0.0015 gives "1,500 ppm"; Locale.ROOT fixes the grouping comma.
        return String.format(Locale.ROOT, "%,d ppm", Math.round(share * 1_000_000.0));
    }
}
