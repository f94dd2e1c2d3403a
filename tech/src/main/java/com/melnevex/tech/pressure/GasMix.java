/*
 * Models breathing mixes as oxygen and helium shares and plans blends by partial pressure. plan
 * writes the target as three balances (total pressure, oxygen and helium) and solves them for the
 * pressure each source must add. It then rejects negative or unavailable amounts and turns atm
 * into surface litres by the vessel volume. keepForMix repeatedly calls plan to find how far a
 * vessel must be bled before blending works. The depth and name helpers read only the shares.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Breathing-gas blending by partial pressures. A mix is its oxygen and
 * helium shares (the rest is nitrogen). A plan says how many surface litres
 * of helium, oxygen and air to add to a vessel so it ends at a target
 * pressure holding a target mix - or why that cannot be done.
 */
public final class GasMix {

    /** A gas by its shares of oxygen and helium; the rest is nitrogen. */
    public record Gas(double oxygen, double helium) {
        public static final Gas AIR = new Gas(0.2095, 0.0);
        public static final Gas OXYGEN = new Gas(1.0, 0.0);
        public static final Gas HELIUM = new Gas(0.0, 1.0);
        public static final Gas NITROGEN = new Gas(0.0, 0.0);

        public Gas {
            // NaN becomes 0. Oxygen is clamped to the range 0 to 1 and helium to whatever oxygen
            // leaves, so the two shares never sum past 1; for example, (0.5, 0.7) becomes (0.5,
            // 0.5).
            oxygen = Math.clamp(Double.isNaN(oxygen) ? 0.0 : oxygen, 0.0, 1.0);
            helium = Math.clamp(Double.isNaN(helium) ? 0.0 : helium, 0.0, 1.0 - oxygen);
        }

        /** The mix a vessel holds. */
        public static Gas of(BreathingGas gas) {
            return new Gas(gas.oxygen(), gas.helium());
        }

        public double nitrogen() {
            return Math.max(0.0, 1.0 - oxygen - helium);
        }

        /** Air within half a percent. */
        public boolean isAir() {
            // Because of this tolerance, a 0.21 oxygen mix with no helium still counts as air,
            // since it differs by only 0.0005.
            return Math.abs(oxygen - AIR.oxygen) < 0.005 && helium < 0.005;
        }
    }

    /** A named mix divers ask for by id. */
    public record Preset(String id, String label, Gas gas) {}

    public static final List<Preset> PRESETS = List.of(
            new Preset("air", "Air", Gas.AIR),
            new Preset("ean32", "Nitrox 32", new Gas(0.32, 0.0)),
            new Preset("ean36", "Nitrox 36", new Gas(0.36, 0.0)),
            new Preset("ean50", "Nitrox 50", new Gas(0.50, 0.0)),
            new Preset("oxygen", "Oxygen", Gas.OXYGEN),
            new Preset("tx21_35", "Trimix 21/35", new Gas(0.21, 0.35)),
            new Preset("tx18_45", "Trimix 18/45", new Gas(0.18, 0.45)),
            new Preset("tx10_70", "Trimix 10/70", new Gas(0.10, 0.70)),
            new Preset("heliox21", "Heliox 21", new Gas(0.21, 0.79)));

    /** Oxygen partial pressure limits, in atm: the working ceiling and the hypoxic floor. */
    public static final double MAX_PPO2 = 1.4;
    public static final double MIN_PPO2 = 0.16;
    /** How close a vessel must be to the target to count as done, in atm. */
    public static final double DONE_ATM = 0.05;
    private static final double EPS = 1e-3;

    private GasMix() {
    }

    public static @Nullable Preset preset(String id) {
        // Matching ignores case and surrounding spaces, and null or unknown ids give null.
        String key = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        for (Preset p : PRESETS) if (p.id().equals(key)) return p;
        return null;
    }

    /** Deepest the mix may be breathed, in metres of sea water (10 m a bar). */
    public static double maxDepthM(Gas gas) {
        if (gas.oxygen() <= 0) return 0.0;
        // This follows from ppO2 = share × (1 + depth/10). For Nitrox 32 it gives (1.4/0.32 − 1) ×
        // 10 = 33.75 m.
        return Math.max(0.0, (MAX_PPO2 / gas.oxygen() - 1.0) * 10.0);
    }

    /** Shallowest the mix keeps someone awake at; 0 for mixes fine at the surface. */
    public static double minDepthM(Gas gas) {
        // With no oxygen, no depth is enough. For Trimix 10/70 it gives (0.16/0.10 − 1) × 10 = 6
        // m.
        if (gas.oxygen() <= 0) return Double.POSITIVE_INFINITY;
        return Math.max(0.0, (MIN_PPO2 / gas.oxygen() - 1.0) * 10.0);
    }

    /** A short name: Air, Oxygen, Nitrox 32, Trimix 18/45, Heliox 21. */
    public static String name(Gas gas) {
        // The tests run in order: air first, then Oxygen and Helium, then Heliox. The shares are
        // rounded, so 0.21/0.79 gives 21 + 79 ≥ 99 and is named Heliox 21.
        int o = (int) Math.round(gas.oxygen() * 100);
        int h = (int) Math.round(gas.helium() * 100);
        if (gas.isAir()) return "Air";
        if (o >= 99) return "Oxygen";
        if (h >= 99) return "Helium";
        if (h == 0) return "Nitrox " + o;
        if (o + h >= 99) return "Heliox " + o;
        return "Trimix " + o + "/" + h;
    }

    /** The source after {@code litres} (surface litres) were drawn from it. */
    public static BreathingGas take(BreathingGas source, double litres) {
        // Negative amounts are treated as zero.
        return source.breathe(Math.max(0.0, litres));
    }

    /** What to add to reach a mix: surface litres of each source, per vessel. */
    public record Plan(boolean reachable, String why, double helium, double oxygen, double air, boolean done) {
        static Plan no(String why) {
            return new Plan(false, why, 0, 0, 0, false);
        }
    }

    /**
     * Plans a fill of {@code vessel} to {@code targetAtm} of {@code mix},
     * adding helium, oxygen and air (each given as the mix its source holds;
     * a missing source is null). Helium and oxygen are added first, air tops
     * up.
     */
    public static Plan plan(BreathingGas vessel, Gas mix, double targetAtm, @Nullable Gas he, @Nullable Gas o2,
                            Gas air) {
        double v = vessel.volumeL();
        double p0 = vessel.pressureAtm();
        // A vessel with no volume, or a target above its rating by more than 0.001 atm, cannot be
        // planned.
        if (v <= 0) return Plan.no("no_vessel");
        if (targetAtm > vessel.maxFillAtm() + EPS) return Plan.no("over_rating");
        // Each need is a partial pressure in atm. An empty vessel filled to 200 atm of Nitrox 32
        // needs 200 in total, 64 of it oxygen and 0 helium.
        double needTotal = targetAtm - p0;
        double needO = targetAtm * mix.oxygen() - p0 * vessel.oxygen();
        double needH = targetAtm * mix.helium() - p0 * vessel.helium();
        boolean doneNow = Math.abs(needTotal) <= DONE_ATM
                && Math.abs(needO) <= DONE_ATM && Math.abs(needH) <= DONE_ATM;
        if (doneNow) return new Plan(true, "", 0, 0, 0, true);
        // Gas is never removed, so a vessel above the target by more than the tolerance fails.
        if (needTotal < -DONE_ATM) return Plan.no("too_rich");

        // An unavailable source is still solved for as the pure gas, so the solution shows whether
        // it is needed. The checks below reject the plan only when such a source must add half a
        // litre or more.
        Gas hs = he == null ? Gas.HELIUM : he;
        Gas os = o2 == null ? Gas.OXYGEN : o2;
        // Columns: helium source, oxygen source, air. Rows: total, oxygen, helium.
        double[][] m = {
                {1, 1, 1},
                {hs.oxygen(), os.oxygen(), air.oxygen()},
                {hs.helium(), os.helium(), air.helium()}};
        // For the Nitrox 32 example with pure helium, pure oxygen and air, the solution is helium
        // 0, oxygen ≈ 27.96 atm and air ≈ 172.04 atm. In a 12 L vessel that is about 335.5 and
        // 2,064.5 litres.
        double[] rhs = {needTotal, needO, needH};
        double[] x = solve(m, rhs);
        // A system with no single solution, such as two sources holding the same mix, fails under
        // the same reason as a negative amount.
        if (x == null) return Plan.no("too_rich");
        double a = x[0], b = x[1], c = x[2];
        // A negative amount would mean removing gas. Values within 0.001 of zero are treated as
        // rounding and clamped to zero.
        if (a < -EPS || b < -EPS || c < -EPS) return Plan.no("too_rich");
        a = Math.max(0, a);
        b = Math.max(0, b);
        c = Math.max(0, c);
        // The check is made in litres, so an unavailable source needed for less than half a litre
        // passes, and its small amount stays in the plan.
        if (a * v >= 0.5 && he == null) return Plan.no("needs_helium");
        if (b * v >= 0.5 && o2 == null) return Plan.no("needs_oxygen");
        return new Plan(true, "", a * v, b * v, c * v, false);
    }

    /**
     * For a vessel of air that cannot reach the mix as it is: the highest
     * pressure to bleed it down to from which the plan works, or -1 when even
     * an empty vessel would not do.
     */
    public static double keepForMix(BreathingGas vessel, Gas mix, double targetAtm, @Nullable Gas he, @Nullable Gas o2,
                                    Gas air) {
        // If even an empty vessel cannot reach the mix, no amount of bleeding helps.
        if (!plan(vessel.withPressure(0), mix, targetAtm, he, o2, air).reachable()) return -1;
        double lo = 0, hi = vessel.pressureAtm();
        // Bisection keeps lo at a pressure known to be reachable. Forty halvings shrink the
        // interval to pressure / 2^40, well below DONE_ATM.
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (plan(vessel.withPressure(mid), mix, targetAtm, he, o2, air).reachable()) lo = mid;
            else hi = mid;
        }
        return lo;
    }

    /** Solves a 3x3 system by Cramer's rule; null when it has no single answer. */
    private static double @Nullable [] solve(double[][] m, double[] r) {
        double det = det(m);
        // A determinant this close to zero counts as singular.
        if (Math.abs(det) < 1e-9) return null;
        double[] out = new double[3];
        for (int col = 0; col < 3; col++) {
            // Replacing column col with the right-hand side and dividing that determinant by det
            // gives the unknown for that column.
            double[][] k = new double[3][3];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) k[i][j] = j == col ? r[i] : m[i][j];
            }
            out[col] = det(k) / det;
        }
        return out;
    }

    private static double det(double[][] m) {
        // The determinant is expanded by cofactors along the first row.
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }
}
