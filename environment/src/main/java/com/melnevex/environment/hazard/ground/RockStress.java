package com.melnevex.environment.hazard.ground;

import java.util.Map;

/**
 * Rock burst model. The burst index is
 * {@code k * sigma_v / strength}, where {@code sigma_v} is the vertical stress
 * from the rock cover and {@code k} is a concentration factor that grows with
 * the number of open columns around the point.
 */
public final class RockStress {

    /** Vertical stress gradient (MPa per metre of cover). */
    public static final double MPA_PER_M = 0.027;
    /** Burst index at or above which the rock fails. */
    public static final double BURST_INDEX = 0.4;
    /** Concentration window half-width (a 7 x 7 window). */
    public static final int WINDOW = 3;
    /**
     * 49 columns in the 7x7 window.
     */
    public static final int WINDOW_COLUMNS = (2 * WINDOW + 1) * (2 * WINDOW + 1);
    /** Open columns up to which the concentration factor stays at 2.0. */
    public static final int NARROW = 7;
    /** Strain thresholds for creaking and roof dust. */
    public static final double STRAIN_CREAK = 0.5;
    public static final double STRAIN_DUST = 0.8;
    /** Strain at which a burst is scheduled. */
    public static final double STRAIN_BURST = 1.0;
    /** Strain half life in seconds. */
    public static final double STRAIN_HALF_LIFE_S = 180;
    /** Strain per break at Ib = BURST_INDEX + 0.2 under a full window. */
    public static final double STRAIN_PER_BREAK = 0.125;
    /** Outside realistic play, no strain builds above this Y. */
    public static final int FORGIVING_TOP_Y = -88;
    /** Creak-to-burst warning in forgiving play, in seconds. */
    public static final double FORGIVING_WARNING_S = 4.0;
    /** Creak-to-burst warning in realistic play, in seconds. */
    public static final double REALISTIC_WARNING_S = 0.75;

    /** A ground block's compressive strength (MPa) and brittleness. */
    public record Rock(double strengthMpa, boolean brittle) {
        /** The unrecognised block: not ground, not load-bearing. */
        public static final Rock NONE = new Rock(0, false);
    }

    /**
     * Strengths in MPa. Ores not listed here take the strength of their host rock.
     */
    private static final Map<String, Rock> ROCKS = Map.ofEntries(
            Map.entry("minecraft:stone", new Rock(120, true)),
            Map.entry("minecraft:granite", new Rock(160, true)),
            Map.entry("minecraft:diorite", new Rock(160, true)),
            Map.entry("minecraft:andesite", new Rock(150, true)),
            Map.entry("minecraft:deepslate", new Rock(140, true)),
            Map.entry("minecraft:basalt", new Rock(170, true)),
            Map.entry("minecraft:smooth_basalt", new Rock(170, true)),
            Map.entry("minecraft:blackstone", new Rock(150, true)),
            Map.entry("minecraft:tuff", new Rock(40, false)),
            Map.entry("minecraft:calcite", new Rock(60, false)),
            Map.entry("minecraft:dripstone_block", new Rock(40, false)),
            Map.entry("minecraft:sandstone", new Rock(60, false)),
            Map.entry("minecraft:red_sandstone", new Rock(60, false)),
            Map.entry("minecraft:coal_ore", new Rock(20, false)),
            Map.entry("minecraft:deepslate_coal_ore", new Rock(20, false)));

    private RockStress() {
    }

    /** The rock for a block id; unlisted ores count as their host rock. */
    public static Rock rock(String id) {
        Rock r = ROCKS.get(id);
        if (r != null) {
            return r;
        }
        // An ore named with deepslate_ counts as deepslate; any other ore counts as stone.
        if (id.endsWith("_ore")) {
            return id.contains("deepslate_") ? ROCKS.get("minecraft:deepslate") : ROCKS.get("minecraft:stone");
        }
        return Rock.NONE;
    }

    /** Vertical load at {@code coverM} metres of rock above. */
    public static double verticalMpa(double coverM) {
        // Negative cover counts as none, so the load is never below zero.
        return MPA_PER_M * Math.max(0, coverM);
    }

    /** Concentration factor from the open columns in the window: 2.0 up to 3.5. */
    public static double concentration(int open) {
        // 7 or fewer open columns give 2.0, and 28 or more give 3.5: 14 open gives 2.0 + 1.5 ×
        // 7/21 = 2.5.
        return 2.0 + 1.5 * Math.clamp((open - NARROW) / 21.0, 0, 1);
    }

    public static double burstIndex(double coverM, double strengthMpa, int open) {
        if (strengthMpa <= 0) {
            return 0;   // unknown blocks are not strain-bearing ground
        }
        // Stone at 100 m with a full window: 3.5 × 2.7 / 120 ≈ 0.079.
        return concentration(open) * verticalMpa(coverM) / strengthMpa;
    }

    /** Cover (m) at which rock of this strength reaches the burst index for the given open columns. */
    public static double burstCoverM(double strengthMpa, int open) {
        return BURST_INDEX * strengthMpa / (concentration(open) * MPA_PER_M);
    }

    /** Strain a single break adds — above the threshold, scaled by how full the zone's window is. */
    public static double strainPerBreak(double index, int open) {
        // Excess over the limit in steps of 0.2, capped at 3, so one break adds at most 0.375.
        return Math.clamp((index - BURST_INDEX) / 0.2, 0, 3)
                * Math.clamp(open, 0, WINDOW_COLUMNS) / (double) WINDOW_COLUMNS * STRAIN_PER_BREAK;
    }

    /** Decayed strain after {@code seconds} of settling. */
    public static double decay(double strain, double seconds) {
        // Halves every 180 s; negative time counts as none.
        return strain * Math.pow(0.5, Math.max(0, seconds) / STRAIN_HALF_LIFE_S);
    }

    /** Blocks hurled in a burst — severity tracks how far past the limit the ground was. */
    public static int ejected(double index) {
        // 3 blocks at the limit, up to 20 at twice the limit (0.8) or more.
        return (int) Math.round(3 + 17 * Math.clamp((index - BURST_INDEX) / BURST_INDEX, 0, 1));
    }

    /** Ticks per minute for the given strain: none below 0.05, then quadratic up to 240. */
    public static double ticksPerMinute(double strain) {
        double s = Math.max(0, strain);
        // Strain 0.5 gives 34; the cap of 240 is reached at strain ≈ 1.40.
        return s < 0.05 ? 0 : Math.min(240, 4 + 120 * s * s);
    }
}
