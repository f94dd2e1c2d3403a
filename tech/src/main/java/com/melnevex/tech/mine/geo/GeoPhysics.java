package com.melnevex.tech.mine.geo;

import com.melnevex.core.energy.EnergyScale;
import com.melnevex.tech.steam.SteamEnergy;

/**
 * The geothermal exchanger's numbers: probe heat flow, the steam cycle's
 * efficiency, reservoir drawdown and recovery, and how neighbouring strings
 * share the rock.
 */
public final class GeoPhysics {

    /** Heat one probe carries per kelvin of rock-to-sink difference. */
    public static final double PROBE_W_PER_K = EnergyScale.game(250.0);

    /** Share of Carnot efficiency the cycle reaches. */
    public static final double CARNOT_SHARE = 0.45;

    /** Heat per mB of steam. */
    public static final double STEAM_HEAT_J_PER_MB = 1.5;

    /** Turbine work per mB of steam. */
    public static final double TURBINE_J_PER_MB = 0.4;

    /** Efficiency cap: turbine work over steam heat per mB. */
    public static final double BEST_EFFICIENCY = 0.26666666666666666;

    /** Specific heat of the rock, per kg per K. */
    public static final double ROCK_J_PER_KG_K = 790.0;

    /** Rock blocks in the reservoir per probe. */
    public static final int RESERVOIR_BLOCKS_PER_PROBE = 256;

    /** Time constant of the reservoir's recovery. */
    public static final double RECOVERY_HOURS = 100.0;
    public static final double RECOVERY_S = RECOVERY_HOURS * 3600.0;

    /** Horizontal distance at which two strings stop overlapping. */
    public static final int SPACING = 16;

    public static final double SINK_MIN_C = 0.0, SINK_MAX_C = 35.0;

    private GeoPhysics() {}

    /** The sink is the surface air temperature, clamped to
     *  {@link #SINK_MIN_C}..{@link #SINK_MAX_C}; 15 °C when unknown. */
    public static double sinkC(double surfaceAirC) {
        if (!Double.isFinite(surfaceAirC)) return 15.0;
        return Math.clamp(surfaceAirC, SINK_MIN_C, SINK_MAX_C);
    }

    /** Fraction of the four sides in solid rock, 0..1. */
    public static double contact(int samplesInRock) {
        return Math.clamp(samplesInRock, 0, 4) / 4.0;
    }

    /**
     * Heat one probe takes from the rock, in watts: linear in the rock-to-sink
     * difference, scaled by contact.
     */
    public static double probeHeatW(double rockC, double sinkC, double contact) {
        return PROBE_W_PER_K * Math.clamp(contact, 0.0, 1.0)
            * Math.max(0.0, rockC - sinkC);
    }

    /**
     * Cycle efficiency: {@code CARNOT_SHARE × (1 − T_sink/T_rock)}, capped at
     * {@link #BEST_EFFICIENCY}; zero when the rock is not hotter than the sink.
     */
    public static double cycleEfficiency(double rockC, double sinkC) {
        // Written as !(a > b) so that NaN temperatures also give zero.
        if (!(rockC > sinkC)) return 0.0;
        // The Carnot ratio uses absolute temperatures. For example, rock at 150 °C and sink at 15
        // °C give 1 − 288.15/423.15 ≈ 0.319, times 0.45 ≈ 0.144, which is under the cap.
        double carnot = 1.0 - (sinkC + 273.15) / (rockC + 273.15);
        return Math.min(BEST_EFFICIENCY, CARNOT_SHARE * carnot);
    }

    /** mB/s of steam that {@code workW} watts of heat make between
     *  {@code rockC} and {@code sinkC}. */
    public static double steamMbPerS(double workW, double rockC, double sinkC) {
        return Math.max(0.0, workW) * cycleEfficiency(rockC, sinkC) / TURBINE_J_PER_MB;
    }

    /**
     * Heat needed per mB of steam between {@code rockC} and {@code sinkC};
     * {@code +∞} when the cycle makes nothing.
     */
    public static double heatPerMbJ(double rockC, double sinkC) {
        double eff = cycleEfficiency(rockC, sinkC);
        return eff <= 0.0 ? Double.POSITIVE_INFINITY : TURBINE_J_PER_MB / eff;
    }

    /** One boil's result. {@code carry} is the part of a millibucket still
     *  owed to the next boil; it is dropped when fewer whole millibuckets
     *  were made than asked for. */
    public record Boil(int waterDrawn, int steamMade, int drum, double carry) {}

    public static Boil boil(double want, int water, int steamRoom, int drum) {
        // Non-finite arguments must not reach the ledger: a NaN would ride
        // along in the carry forever after. Zero is the honest read.
        want = Double.isFinite(want) ? Math.max(0.0, want) : 0.0;
        // The request is capped at Integer.MAX_VALUE before the int cast so a very large want
        // cannot overflow.
        long w = Math.min(Integer.MAX_VALUE, (long) Math.floor(want));
        SteamEnergy.Boil b = SteamEnergy.boil(
            (int) Math.min(w, Math.max(0, steamRoom)), water, drum);
        // The fraction is carried only when the full whole amount was made. For example, want =
        // 3.7 gives w = 3, and if 3 mB are made the carry is 0.7.
        return new Boil(b.waterDrawn(), b.steamMade(), b.drum(),
            b.steamMade() < w ? 0.0 : want - w);
    }

    /** Turbine output in watts for a steam flow in mB/s. */
    public static double turbineW(double steamMbPerS) {
        return Math.max(0.0, steamMbPerS) * TURBINE_J_PER_MB;
    }

    /**
     * Heat capacity of the reservoir around {@code probes} probes, in J/K.
     */
    public static double reservoirJPerK(int probes) {
        return Math.max(1, probes) * RESERVOIR_BLOCKS_PER_PROBE
            * EnergyScale.sensibleJ(2650.0, ROCK_J_PER_KG_K, 1.0);
    }

    /**
     * The reservoir's drawdown after {@code heatW} watts have been drawn for
     * {@code elapsed} seconds: it relaxes exponentially, with time constant
     * {@link #RECOVERY_S}, toward the level that draw settles at.
     */
    public static double drawdownAfter(double dropK, double heatW, int probes,
                                       double elapsed) {
        // With no elapsed time the current drop is returned unchanged, only floored at zero.
        if (elapsed <= 0) return Math.max(0.0, dropK);
        double reservoir = reservoirJPerK(probes);
        double drop = Math.max(0, dropK);
        double decay = Math.exp(-elapsed / RECOVERY_S);
        // This is the steady state, where the draw balances recovery: drop = heat × τ / capacity.
        double settle = Math.max(0, heatW) * RECOVERY_S / reservoir;
        return Math.max(0, settle + (drop - settle) * decay);
    }

    /**
     * How much another string overlaps this one: falls off linearly with
     * horizontal distance up to {@link #SPACING} on each axis, and scales
     * with the depth the two share.
     */
    public static double overlap(int dx, int dz, int sharedDepth, int ownDepth) {
        if (sharedDepth <= 0 || ownDepth <= 0) return 0.0;
        // Each axis falls off linearly. For example, dx = 4 gives 12/16 = 0.75, and dx of 16 or
        // more gives 0.
        double ox = Math.max(0, SPACING - Math.abs(dx)) / (double) SPACING;
        double oz = Math.max(0, SPACING - Math.abs(dz)) / (double) SPACING;
        return ox * oz * Math.min(1.0, sharedDepth / (double) ownDepth);
    }

    /** Share of capacity kept over the summed overlaps — one over one plus it. */
    public static double share(double doubt) {
        // Negative totals are treated as zero, so the share stays within (0, 1]. For example, one
        // full overlap gives 0.5.
        return 1.0 / (1.0 + Math.max(0.0, doubt));
    }
}
