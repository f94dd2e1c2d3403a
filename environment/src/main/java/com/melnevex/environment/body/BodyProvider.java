/*
 * Turns the body's last assessment into conditions for the condition system, one per finding that
 * is present. `collect` reads the player's body at the same period as the body step and calls
 * `report` once per kind. `report` puts the stage, severity and clearing message, and builds an
 * origin from `what` and `cause`. It then hands the condition back with data attached: a cue, an
 * optional vignette strength and, for the four temperature kinds, the thermal resistance. The
 * vignette strengths are picked in `collect` from stage thresholds and the blackout and knockdown
 * flags.
 */
package com.melnevex.environment.body;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.environment.Units;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.Resistances;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/// Reports the body's conditions from the last assessment: each condition's stage, severity, cue,
/// vignette strength and cause with its numbers.
public final class BodyProvider implements ConditionProvider {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_environment", "body");

    @Override public Identifier id() {
        return ID;
    }

    @Override public int period() {
        // Matches the interval at which the body is stepped, so each collection sees a freshly
        // stepped assessment.
        return BodySystem.SAMPLE_TICKS;
    }

    @Override public void collect(ServerPlayer player, Sink out) {
        Body body = player.getExistingDataOrNull(BodySystem.BODY.get());
        // Nothing is reported before the first step, or while the player is dead, creative or
        // spectator.
        if (body == null || body.last == null || !BodySystem.affected(player)) return;
        Assessment a = body.last;
        // Read once here and passed only to hypothermia, frostbite, heat exhaustion and heat
        // stroke; the others pass null.
        double thermal = Resistances.value(player, ResistKind.THERMAL);
        boolean real = a.mode().realistic();

        // The vignette is 1 on blackout and 0.6 from stage 3. In realistic mode, stage 2 gives 0.3
        // only while the felt oxygen partial pressure is below 0.118. For example, stage 2 with a
        // felt value of 0.11 gives 0.3, but 0.12 gives 0.
        report(out, player, BodyKinds.HYPOXIA, a.hypoxia(), a, hypoxiaUntil(a),
                a.blackout() ? 1 : a.hypoxia().atLeast(3) ? 0.6
                        : real && a.hypoxia().atLeast(2) && a.feltPpO2() < 0.118 ? 0.3 : 0, null);
        report(out, player, BodyKinds.MOUNTAIN_SICKNESS, a.mountainSickness(), a,
                key("acute_mountain_sickness.until"), 0, null);
        report(out, player, BodyKinds.NARCOSIS, a.narcosis(), a, key("nitrogen_narcosis.until"),
                a.narcosis().atLeast(4) ? 0.3 : 0, null);
        report(out, player, BodyKinds.OXYGEN_TOXICITY, a.oxygenToxicity(), a, key("oxygen_toxicity.until"),
                a.oxygenToxicity().atLeast(3) ? 0.7 : a.oxygenToxicity().atLeast(2) ? 0.4 : 0, null);
        // At stage 0 the clearing message uses the debt key; `cause` and `cue` switch on the same
        // stage test.
        report(out, player, BodyKinds.DECOMPRESSION, a.decompression(), a,
                key(a.decompression().stage() == 0 ? "decompression_sickness.until.debt"
                        : "decompression_sickness.until"), 0, null);
        report(out, player, BodyKinds.HYPOTHERMIA, a.hypothermia(), a, key("hypothermia.until"),
                a.hypothermia().atLeast(3) ? 0.7 : 0, thermal);
        report(out, player, BodyKinds.FROSTBITE, a.frostbite(), a,
                key(a.frostbite().atLeast(2) ? "frostbite.until.rewarm" : "frostbite.until"), 0, thermal);
        report(out, player, BodyKinds.HEAT_EXHAUSTION, a.heatExhaustion(), a, key("heat_exhaustion.until"),
                0, thermal);
        // Heat stroke always carries a 0.5 vignette whenever it is present.
        report(out, player, BodyKinds.HEAT_STROKE, a.heatStroke(), a, key("heat_stroke.until"), 0.5, thermal);
        // In the abyss the vignette is 0.8 and the message points to the hull; otherwise it is 0.3
        // from stage 2.
        report(out, player, BodyKinds.HPNS, a.hpns(), a,
                key(a.abyss() ? "high_pressure_nervous_syndrome.until.hull"
                        : "high_pressure_nervous_syndrome.until"),
                a.abyss() ? 0.8 : a.hpns().atLeast(2) ? 0.3 : 0, null);
        // a hydrogen sulfide knockdown takes the dark vignette; hypercapnia then does not add its own
        boolean sulfideDown = a.knockdown() && a.hydrogenSulfide().atLeast(2);
        report(out, player, BodyKinds.CARBON_MONOXIDE, a.carbonMonoxide(), a,
                key("carbon_monoxide_poisoning.until"),
                a.carbonMonoxide().atLeast(3) ? 0.6 : a.carbonMonoxide().atLeast(2) ? 0.25 : 0, null);
        report(out, player, BodyKinds.HYDROGEN_SULFIDE, a.hydrogenSulfide(), a,
                key("hydrogen_sulfide_poisoning.until"),
                sulfideDown ? 0.8 : a.hydrogenSulfide().atLeast(3) ? 0.4 : 0, null);
        // A knockdown gives hypercapnia 0.8 only when hydrogen sulfide has not already taken it.
        report(out, player, BodyKinds.HYPERCAPNIA, a.hypercapnia(), a, key("hypercapnia.until"),
                a.knockdown() && !sulfideDown ? 0.8 : 0, null);
        // Reported as a fixed stage 1 from 50 m. Severity scales linearly with acclimatised
        // metres, so 750 m gives 0.5 and values past 1500 m exceed 1.
        if (a.acclimM() >= 50) {
            report(out, player, BodyKinds.ALTITUDE_ACCLIMATISATION,
                    Assessment.Finding.of(1, a.acclimM() / 1500.0), a,
                    key("altitude_acclimatisation.until"), 0, null);
        }
        // The acclimatisation fraction is used directly as severity, starting at 0.05.
        if (a.heatAcclim() >= 0.05) {
            report(out, player, BodyKinds.HEAT_ACCLIMATISATION,
                    Assessment.Finding.of(1, a.heatAcclim()), a,
                    key("heat_acclimatisation.until"), 0, null);
        }
    }

    /**
     * Does nothing for an absent finding. The condition returned by the first `put` is passed
     * through `put` again once its data tag is attached.
     */
    private static void report(Sink out, ServerPlayer player, Identifier kind, Assessment.Finding finding,
            Assessment a, Component until, double vignette, Double thermal) {
        if (!finding.present()) return;
        var origin = Origin.environment(what(kind, a), cause(kind, a), player);
        Condition c = out.put(kind, finding.stage(), finding.severity(), until, origin);
        var data = new CompoundTag();
        data.putString("cue", cue(kind, a));
        // A zero vignette is left out of the tag rather than stored as 0.
        if (vignette > 0) data.putFloat("vignette", (float) vignette);
        // Non-temperature kinds pass null, so they get no resistance block. The block holds the
        // resistance id, the raw value and its percent from `ResistMath`.
        if (thermal != null) {
            var mit = new CompoundTag();
            mit.putString("resistance", ResistKind.THERMAL.id());
            mit.putDouble("value", thermal);
            mit.putInt("percent", ResistMath.percent(thermal));
            data.put("melnevex_core.resist", mit);
        }
        out.put(c.withData(data));
    }

    /// What hypoxia waits for before it clears.
    private static Component hypoxiaUntil(Assessment a) {
        // Blackdamp is checked first, so it wins even when the air is also thin.
        if (a.blackdamp()) return key("hypoxia.until.blackdamp");
        if (thinAir(a)) {
            // the ceiling altitude is rounded down to a 50 m step
            return Component.translatable("condition.melnevex_environment.hypoxia.until",
                    Units.altitude(Math.floor(a.hypoxiaCeilingM() / 50) * 50));
        }
        return key("hypoxia.until.gas");
    }

    /// Whether the player is out of water in air below sea-level pressure.
    static boolean thinAir(Assessment a) {
        // Being immersed always rules thin air out. The 0.99 atm cut keeps pressure just under one
        // atmosphere from counting.
        return !a.immersed() && a.ambientAtm() < 0.99;
    }

    /// Whether the assessment found blackdamp.
    static boolean blackdamp(Assessment a) {
        return a.blackdamp();
    }

    /// What the condition comes from, for the origin shown with it.
    private static Identifier what(Identifier kind, Assessment a) {
        // Hypoxia falls back to gas unless the air is thin and free of blackdamp. The temperature
        // case gives the same answer as the default.
        String path = switch (kind.getPath()) {
            case "hypoxia" -> blackdamp(a) ? "gas" : thinAir(a) ? "altitude" : "gas";
            case "nitrogen_narcosis", "oxygen_toxicity", "carbon_monoxide_poisoning",
                    "hydrogen_sulfide_poisoning", "hypercapnia" -> "gas";
            case "acute_mountain_sickness", "altitude_acclimatisation" -> thinAir(a) ? "altitude" : "gas";
            case "decompression_sickness" -> "tissues";
            case "high_pressure_nervous_syndrome" -> "pressure";
            case "hypothermia", "frostbite", "heat_exhaustion", "heat_stroke", "heat_acclimatisation"
                    -> a.immersed() ? "water" : "air";
            default -> a.immersed() ? "water" : "air";
        };
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }

    /// The cause of the condition, with the numbers behind it.
    static Component cause(Identifier kind, Assessment a) {
        // The cause message arguments are preformatted strings or unit components, filled into the
        // matching cause translation key.
        return switch (kind.getPath()) {
            case "hypoxia" -> blackdamp(a)
                    ? cause("blackdamp", percent(a.gasOxygen() * 100), Units.atmospheres(a.ppO2()))
                    : thinAir(a)
                    ? cause("thin_air", Units.altitude(a.altitudeM()),
                            Units.atmospheres(a.ambientAtm()), Units.atmospheres(a.ppO2()))
                    : cause("thin_gas", Units.atmospheres(a.ppO2()));
            case "carbon_monoxide_poisoning" -> cause("carbon_monoxide", whole(a.cohbPct()), ppm(a.coPpm()));
            case "hydrogen_sulfide_poisoning" -> cause("hydrogen_sulfide", ppm(a.h2sPpm()));
            case "hypercapnia" -> cause("carbon_dioxide", percent(a.co2Pct()));
            case "acute_mountain_sickness" -> cause("climb", Units.altitude(a.oxygenAltitudeM()),
                    Units.altitude(a.acclimM()));
            case "nitrogen_narcosis" -> cause("deep_air", Units.atmospheres(a.ambientAtm()),
                    Units.metres(a.narcoticDepthM()));
            case "oxygen_toxicity" -> cause("oxygen", Units.atmospheres(a.ppO2()), whole(a.cnsPct()));
            // Before symptoms, the cause shows the decompression ceiling under water, clamped at 0
            // m. Out of water it shows the safe altitude. Once bubbles form, it shows the
            // supersaturation as a whole percent.
            case "decompression_sickness" -> a.decompression().stage() == 0
                    ? (a.immersed()
                            ? cause("ceiling", Units.metres(Math.max(0.0, a.ceilingDepthM())))
                            : cause("safe_altitude", Units.altitude(a.safeAltitudeM())))
                    : cause("bubbles", whole(a.supersaturation() * 100));
            case "hypothermia" -> a.immersed()
                    ? cause("cold_water", Units.celsius(a.waterC()), Units.celsius(a.coreC()))
                    : cause("cold_air", Units.celsius(a.airC()), Units.celsius(a.feltC()),
                            Units.celsius(a.coreC()));
            case "frostbite" -> cause("wind_chill", Units.celsius(a.skinWctC()));
            case "heat_exhaustion", "heat_stroke" -> a.immersed()
                    ? cause("hot_water", Units.celsius(a.waterC()), Units.celsius(a.coreC()))
                    : cause("humid_heat", Units.celsius(a.airC()), Units.celsius(a.wetBulbC()),
                            Units.celsius(a.wetBulbLimitC()), Units.celsius(a.coreC()));
            case "altitude_acclimatisation" -> cause("acclimatised", Units.altitude(a.acclimM()));
            case "heat_acclimatisation" -> cause("heat_acclimatised", whole(a.heatAcclim() * 100));
            // The abyss cause always shows a fixed 300 m beside the ambient pressure. Otherwise,
            // depth is derived from that pressure and clamped at zero.
            case "high_pressure_nervous_syndrome" -> a.abyss()
                    ? cause("abyss", Units.atmospheres(a.ambientAtm()), Units.metres(300.0))
                    : cause("deep_pressure", Units.atmospheres(a.ambientAtm()),
                            Units.metres(Math.max(0.0, Physiology.seaDepthM(a.ambientAtm()))));
            default -> Component.empty();
        };
    }

    /**
     * The short cue string stored in the condition data; kinds without a case get "none".
     */
    static String cue(Identifier kind, Assessment a) {
        return switch (kind.getPath()) {
            case "hypoxia" -> blackdamp(a) ? "blackdamp" : thinAir(a) ? "thin_air" : "thin_gas";
            case "carbon_monoxide_poisoning" -> "carbon_monoxide";
            // From stage 1 the cue is "no_smell"; below that it is "stinkdamp".
            case "hydrogen_sulfide_poisoning" -> a.hydrogenSulfide().atLeast(1) ? "no_smell" : "stinkdamp";
            case "hypercapnia" -> "blackdamp";
            case "acute_mountain_sickness" -> "climb";
            case "nitrogen_narcosis" -> "deep_air";
            case "oxygen_toxicity" -> "oxygen";
            case "decompression_sickness" -> a.decompression().stage() == 0 ? "ceiling" : "bubbles";
            // Wind chill is chosen when the felt temperature is more than 1 °C under the air. For
            // example, air at -5 °C felt as -7 °C gives "wind_chill", but -5.5 °C gives
            // "cold_air".
            case "hypothermia" -> a.immersed() ? "cold_water"
                    : a.feltC() < a.airC() - 1.0 ? "wind_chill" : "cold_air";
            case "frostbite" -> "wind_chill";
            case "heat_exhaustion", "heat_stroke" -> a.immersed() ? "hot_water" : "humid_heat";
            case "altitude_acclimatisation" -> "acclimatised";
            case "heat_acclimatisation" -> "heat_acclimatised";
            case "high_pressure_nervous_syndrome" -> a.abyss() ? "hull_only" : "deep_pressure";
            default -> "none";
        };
    }

    /**
     * Overload taking a bare key and arguments, distinct from the kind-based `cause` above.
     */
    private static Component cause(String key, Object... args) {
        return Component.translatable("cause.melnevex_environment." + key, args);
    }

    private static Component key(String message) {
        return Component.translatable("condition.melnevex_environment." + message);
    }

    /**
     * Rounds half up through `Math.round`; `Locale.ROOT` keeps digits the same whatever the server
     * locale is.
     */
    private static String whole(double v) {
        return String.format(Locale.ROOT, "%d", Math.round(v));
    }

    private static String percent(double v) {
        // The caller must already have scaled to percent, so an oxygen fraction of 0.2094 arrives
        // as 20.94 and prints "20.9%".
        return String.format(Locale.ROOT, "%.1f%%", v);
    }

    private static String ppm(double v) {
        // Rounds and adds grouping separators, so 12345.6 prints "12,346 ppm".
        return String.format(Locale.ROOT, "%,d ppm", Math.round(v));
    }
}
