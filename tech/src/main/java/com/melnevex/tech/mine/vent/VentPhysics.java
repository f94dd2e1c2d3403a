package com.melnevex.tech.mine.vent;

import com.melnevex.core.environment.GasMix;

/**
 * The ventilation physics, and every constant it rests on.
 * <p>
 * A fan in a mine is a pump that moves air against the resistance of a duct.
 * It creates no air; all it delivers is throughput.
 * </p>
 */
public final class VentPhysics {

    /** Specific heat capacity of air at constant pressure, J/(kg·K). */
    public static final double AIR_CP = 1005;
    /** Rated air density, kg/m^3: sea-level air. */
    public static final double RATED_AIR_KG_M3 = 1.225;
    /** Duct bore, metres. */
    public static final double DUCT_BORE_M = 0.6;
    /** Duct friction factor. */
    public static final double DUCT_FRICTION = 0.03;
    /** Head loss, in velocity heads, for grille + entry + exit at the duct's ends. */
    public static final double DUCT_ENDS_K = 1.5;
    /** Convective heat transfer coefficient between moving air and a rock face, W/(m^2·K). */
    public static final double ROCK_FILM_W_M2K = 5.0;
    /** Share of the Carnot COP a real chiller reaches. */
    public static final double CHILLER_CARNOT_SHARE = 0.6;
    /** Chiller rejection temperature, deg C. */
    public static final double CHILLER_REJECT_C = 35.0;

    private VentPhysics() {
    }

    /** Free area of the duct, m^2. */
    public static double ductAreaM2() {
        return Math.PI * DUCT_BORE_M * DUCT_BORE_M / 4;
    }

    /** Dynamic pressure per unit flow squared at rated density, Pa / (m^3/s)^2. */
    private static double velocityHead() {
        double a = ductAreaM2();
        return RATED_AIR_KG_M3 / (2.0 * a * a);
    }

    /** System resistance per duct block, Pa / (m^3/s)^2: friction over one block's length of bore. */
    public static double ductResistance() {
        // 0.05 equals friction 0.03 times one metre over a 0.6 m bore.
        return 0.05 * velocityHead();
    }

    /** System resistance of the ends (grille + entry + exit), Pa / (m^3/s)^2 — constant per system. */
    public static double endsResistance() {
        return DUCT_ENDS_K * velocityHead();
    }

    /** Total system resistance, Pa / (m^3/s)^2: `ducts` blocks shared by `outlets` parallel branches. */
    public static double systemResistance(int ductBlocks, int outlets) {
        int n = Math.max(1, outlets);
        // Parallel outlets cut the ends' loss by the square of their count; for example 2 outlets
        // leave a quarter. Zero outlets is treated as one, and negative duct length as zero.
        return ductResistance() * Math.max(0, ductBlocks) + endsResistance() / ((double) n * n);
    }

    /**
     * The pressure a tier develops at its rated point on the rated duct, Pa —
     * the fan curve anchor {@link #flow} scales from.
     */
    public static double ratedPressurePa(double flowM3s, int ratedDuct) {
        // Sets the tier's pressure so that on its rated duct with one outlet, flow returns exactly
        // the rated flow.
        return systemResistance(ratedDuct, 1) * flowM3s * flowM3s;
    }

    /**
     * Operating flow on a parabolic fan curve intersected with the system
     * P = R·Q²: Q = min(ratedFlow, √(ratedPa / R)). At the rated point it returns
     * the rating exactly.
     */
    public static double flow(double ratedFlowM3s, double ratedPa, int ductBlocks, int outlets) {
        if (outlets <= 0 || ratedFlowM3s <= 0) {
            return 0;
        }
        // Flow is capped at the rating, so a duct shorter than rated gives no extra flow.
        return Math.min(ratedFlowM3s, Math.sqrt(Math.max(0, ratedPa) / systemResistance(ductBlocks, outlets)));
    }

    /** Real (wall) fan power, W: the delivered hydraulic power P·Q over an assumed constant efficiency. */
    public static double fanRealW(double pa, double flowM3s, double efficiency) {
        return Math.max(0, pa) * Math.max(0, flowM3s) / Math.max(0.01, efficiency);
    }

    /** Seconds to vent a stale, fully mixed volume to half: t = V·ln2 / Q. */
    public static double halfLifeS(double volumeM3, double flowM3s) {
        if (flowM3s <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        // A volume below 1 m3 counts as 1, so the result is finite for any positive flow.
        return Math.max(1.0, volumeM3) * Math.log(2.0) / flowM3s;
    }

    /**
     * The share of a mixed volume swept by `flow` over `seconds`:
     * 1 - e^{-Q·t / V}.
     */
    public static double sweptShare(double volumeM3, double flowM3s, double seconds) {
        if (flowM3s <= 0 || seconds <= 0) {
            return 0;
        }
        return 1.0 - Math.exp(-(flowM3s * seconds / Math.max(1.0, volumeM3)));
    }

    /**
     * 0..1 "staleness" of a cell's air: the larger of its foreign gas fraction
     * and its oxygen shortfall against ordinary air.
     */
    public static double staleShare(GasMix mix) {
        if (mix == null) {
            return 0;
        }
        double gases = mix.methane()
                + Math.max(0, mix.carbonDioxide() - 0.0004)
                + mix.carbonMonoxide()
                + mix.hydrogenSulfide();
        // Oxygen above ordinary air gives a negative value, which the clamp sets to zero.
        double displaced = 1.0 - mix.oxygen() / GasMix.AIR.oxygen();
        return Math.clamp(Math.max(gases, displaced), 0, 1);
    }


    /** Advective conductance of an air stream, W/K: ṁ·Cp. */
    public static double airWPerK(double flowM3s, double densityKgM3) {
        return Math.max(0, flowM3s) * Math.max(0, densityKgM3) * AIR_CP;
    }

    /** Film conductance of exposed rock faces, W/K: h·A. */
    public static double rockWPerK(int faces) {
        return Math.max(0, faces) * ROCK_FILM_W_M2K;
    }

    /**
     * The steady temperature of the room air, weighted by advection against
     * film: (Σṁ·Cp·Tin + Σ K·Tstill - Q) / (Σṁ·Cp + ΣK).
     */
    public static double mixedAirC(double airWPerK, double airWPerKTimesIntakeC,
                                   double rockWPerK, double stillC, double coolingW) {
        double den = Math.max(0, airWPerK) + Math.max(0, rockWPerK);
        // With no air and no rock there is nothing to weigh, so the still temperature stands.
        if (den <= 1e-9) {
            return stillC;
        }
        return (airWPerKTimesIntakeC + rockWPerK * stillC - Math.max(0, coolingW)) / den;
    }

    /**
     * The real cooling load, W, to hold the room air at `targetC`:
     * Q* = max(0, Σṁ·Cp·Tin + Σ K·Tstill - target·(Σṁ·Cp + ΣK)).
     */
    public static double coolingToHoldW(double airWPerK, double airWPerKTimesIntakeC,
                                        double rockWPerK, double stillC, double targetC) {
        double den = Math.max(0, airWPerK) + Math.max(0, rockWPerK);
        return Math.max(0, airWPerKTimesIntakeC + rockWPerK * stillC - targetC * den);
    }

    /**
     * The COP a room chiller reaches at the cold side's temperature: ratedCop, capped at
     * the real share of Carnot against the rejection temperature — COP = η·Tc / (T_reject - Tc).
     */
    public static double chillerCop(double ratedCop, double coldC) {
        double tc = coldC + 273.15;
        double th = CHILLER_REJECT_C + 273.15;
        // When the cold side is at or above the rejection temperature Carnot sets no limit, and
        // the rated COP applies.
        if (th <= tc) {
            return ratedCop;
        }
        return Math.min(ratedCop, CHILLER_CARNOT_SHARE * tc / (th - tc));
    }

    /** kg/s of water evaporated to reject `rejectedRealW` of heat, over the latent heat of vaporisation: ṁ = Q / h_fg. */
    public static double evaporatedKgPerS(double rejectedRealW) {
        // 2.257e6 J/kg is the latent heat of vaporisation of water.
        return Math.max(0, rejectedRealW) / 2.257e6;
    }
}
