/*
 * A breathing mix of oxygen and helium, with nitrogen as the rest, that works out the depth window
 * where it can be breathed. The shallow end is where oxygen's partial pressure reaches the hypoxia
 * floor. The deep end is the tightest of the oxygen limit, the narcotic depth and the HPNS onset,
 * and it is labelled by whichever applied. It also gives how many surface litres a diver draws by
 * activity and pressure, and a short display name.
 */
package com.melnevex.environment.dive;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.Physics;
import com.melnevex.environment.body.Physiology;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * A diver's breathing mix: oxygen and helium fractions, nitrogen making up the rest. Knows its
 * usable depth window and how fast a diver draws it down.
 */
public record GasMix(double oxygen, double helium) {
    /**
     * An oxygen fraction of 0.2095 and no helium is what name() recognises as Air.
     */
    public static final GasMix AIR = new GasMix(0.2095, 0.0);
    public static final GasMix EAN32 = new GasMix(0.32, 0.0);
    public static final GasMix EAN50 = new GasMix(0.50, 0.0);
    public static final GasMix OXYGEN = new GasMix(1.0, 0.0);
    public static final GasMix TRIMIX_18_45 = new GasMix(0.18, 0.45);
    public static final GasMix HELIOX_10_90 = new GasMix(0.10, 0.90);

    /** Oxygen partial pressure below which the mix no longer sustains a diver, atm. */
    public static final double MIN_PPO2 = Physiology.HYPOXIA_MILD;
    /** Working oxygen partial pressure limit, atm. */
    public static final double MAX_PPO2 = 1.4;
    /** Equivalent narcotic depth limit, metres of sea water. */
    public static final double MAX_END_M = Physiology.NARCOSIS_END_M[0];
    /** Metres of sea water per atmosphere. */
    public static final double SEA_M_PER_ATM = 10.06;

    /** Surface litres a minute breathed at each activity. */
    private static final double RMV_REST = 15.0, RMV_WALK = 20.0, RMV_HARD = 35.0;

    /** What bounds a window. */
    public enum Limit { NONE, HYPOXIA, OXYGEN, NARCOSIS, HPNS }

    /** The depths (metres) between which the mix is usable, and what bounds the deep end. */
    public record Window(double minM, double maxM, Limit limit) {
        public boolean contains(double depthM) {
            return depthM >= minM && depthM <= maxM;
        }
    }

    /** The mix in a tank. */
    public static GasMix of(BreathingGas gas) {
        return new GasMix(gas.oxygen(), gas.helium());
    }

    /**
     * Clamped at zero, so fractions that add up to more than 1 never give negative nitrogen.
     */
    public double nitrogen() {
        return Math.max(0.0, 1.0 - oxygen - helium);
    }

    /** Surface respiratory minute volume for an activity, litres a minute. */
    public static double rmv(Physiology.Activity activity) {
        return switch (activity) {
            case REST -> RMV_REST;
            case WALK -> RMV_WALK;
            case HARD -> RMV_HARD;
        };
    }

    /** Surface litres drawn from a tank over {@code seconds} at an ambient pressure. */
    public static double litresUsed(Physiology.Activity activity, double ambientAtm, double seconds) {
        // Pressure below 1 atm counts as 1; at REST, 3 atm for 60 s draws 15 × 3 × 60 / 60 = 45
        // surface litres.
        return rmv(activity) * Math.max(1.0, ambientAtm) * seconds / 60.0;
    }

    /**
     * The usable window below a surface at {@code surfaceAtm}, with {@code mPerAtm} metres of
     * water per atmosphere.
     */
    public Window window(double surfaceAtm, double mPerAtm) {
        // Oxygen is floored at 1e-6, so a mix with no oxygen gives huge pressures rather than a
        // division by zero.
        double o2 = Math.max(1e-6, oxygen);
        double minAtm = MIN_PPO2 / o2;
        // The shallow limit is the absolute pressure at which oxygen reaches MIN_PPO2, turned into
        // depth below the surface; if the surface already meets it, the minimum is 0.
        double minM = Math.max(0.0, (minAtm - surfaceAtm) * mPerAtm);

        // On oxygen alone with surfaceAtm 1, EAN32 reaches 1.4 / 0.32 = 4.375 atm, which is (4.375
        // − 1) × 10.06 ≈ 34 m.
        double maxAtm = MAX_PPO2 / o2;
        Limit limit = Limit.OXYGEN;
        // The narcotic share is whatever is not helium: oxygen and nitrogen both count.
        double narcoticAtm = (MAX_END_M / SEA_M_PER_ATM + 1) / Math.max(1e-6, 1 - helium);
        // Each later bound replaces the earlier one only when strictly lower, so on a tie the
        // earlier label is kept.
        if (narcoticAtm < maxAtm) {
            maxAtm = narcoticAtm;
            limit = Limit.NARCOSIS;
        }
        // The HPNS onset is checked last and caps any mix, however much helium it holds.
        if (Physiology.HPNS_ONSET_ATM < maxAtm) {
            maxAtm = Physiology.HPNS_ONSET_ATM;
            limit = Limit.HPNS;
        }
        double maxM = (maxAtm - surfaceAtm) * mPerAtm;
        // When the deep end is not deeper than the shallow end and the shallow end is below the
        // surface, the mix is labelled HYPOXIA; with minM at 0 the earlier label stays.
        if (maxM <= minM) limit = minM > 0 ? Limit.HYPOXIA : limit;
        // The deep end is clamped at 0, but minM is kept as it is, so an empty window contains no
        // depth.
        return new Window(minM, Math.max(0.0, maxM), limit);
    }

    /** The window in the sea at sea level. */
    public Window seaWindow() {
        // Uses the sea's pressure at depth 0 as the surface, with the sea's metres per atmosphere.
        return window(Physics.seaPressureAtm(0.0), SEA_M_PER_ATM);
    }

    /** The short name of the mix: Air, EANxx, O2, Trimix or Heliox with their fractions. */
    public Component name() {
        // Fractions are rounded to whole percent for display, so 0.18 and 0.45 show as 18 and 45.
        int o2 = (int) Math.round(oxygen * 100);
        int he = (int) Math.round(helium * 100);
        if (he == 0) {
            // With no helium, oxygen within half a percent of air's, such as 0.21, is shown as Air
            // under a translated key.
            if (Math.abs(oxygen - AIR.oxygen) < 0.005) return Component.translatable("gas.melnevex_environment.air");
            if (o2 >= 99) return Component.literal("O2");
            // Any other helium-free mix is named by its oxygen percent, for example EAN32.
            return Component.literal("EAN" + o2);
        }
        // Nitrogen under half a percent makes a mix Heliox, so HELIOX_10_90 shows as "Heliox
        // 10/90" and TRIMIX_18_45 as "Trimix 18/45".
        String kind = nitrogen() < 0.005 ? "Heliox" : "Trimix";
        return Component.literal(String.format(Locale.ROOT, "%s %d/%d", kind, o2, he));
    }

    /** The sub-line naming what bounds a window. */
    public static Component limitName(Limit limit) {
        // The key ends in the limit's name in lowercase, for example ".limit.narcosis".
        return Component.translatable("gas.melnevex_environment.limit." + limit.name().toLowerCase(Locale.ROOT));
    }
}
