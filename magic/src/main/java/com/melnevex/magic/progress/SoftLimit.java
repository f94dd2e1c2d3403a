/*
 * Holds the numbers of the learning curve. threshold gives the points each rank needs on a squared
 * curve, and progress places points between two thresholds. rankDiscount and weight both grow with
 * rank. Rules carries the tunable part: it turns arcana into breadth, and breadth against weight
 * into the share of practice that lands.
 */
package com.melnevex.magic.progress;

/**
 * The soft limit on learning: the points each rank needs, the rank discount,
 * and the rules that make a broad Grimoire learn each school more slowly.
 */
public final class SoftLimit {

    /** The top rank. */
    public static final int TOP = 9;

    /** Points to reach rank 4; the other thresholds follow the same curve. */
    private static final double RANK_FOUR = 1000.0;

    /**
     * The tuning rules: the base of the breadth curve, and whether rank
     * weight slows the other schools.
     */
    public record Rules(int breadthBase, boolean rankWeight) {
        public static final Rules DEFAULT = new Rules(10, true);

        /** Breadth for a caster's arcana: the base, plus one per ten arcana. */
        public int breadth(int arcana) {
            // Example: base 10 and 25 arcana give 10 + 2 = 12, and negative arcana count as none.
            return breadthBase + Math.max(0, arcana) / 10;
        }

        /** The share of practice that lands, with {@code weight} carried elsewhere. */
        public double pace(int breadth, double weight) {
            if (!rankWeight) return 1.0;
            double w = Math.max(0, weight);
            // Example: breadth 10 against weight 10 gives 0.5, so half the practice lands.
            return breadth / (breadth + w);
        }
    }

    /** The points a school needs to stand at {@code rank}; rank 1 and below need none. */
    public static double threshold(int rank) {
        int r = Math.clamp(rank, 1, TOP);
        double steps = (r - 1) / 3.0;
        // Example: rank 4 is one step, so 1000 points; rank 7 is two steps, 4000; rank 9 is about
        // 7111.
        return RANK_FOUR * steps * steps;
    }

    /** The share of a step's handling a school's rank takes off: 5% per rank past the first. */
    public static double rankDiscount(int rank) {
        // Rank 9 and above take off the most, 0.4, and ranks below 2 take off nothing.
        return 0.05 * Math.clamp(rank - 1, 0, TOP - 1);
    }

    /** How far {@code points} stand into the slice from {@code rank} to the next, 0..1. */
    public static double progress(double points, int rank) {
        if (rank >= TOP) return 1.0;
        double lo = threshold(rank), hi = threshold(rank + 1);
        // Catches ranks at or below 0, where both thresholds are 0 and the slice has no width.
        if (hi <= lo) return 1.0;
        return Math.clamp((points - lo) / (hi - lo), 0.0, 1.0);
    }

    /** The rank weight of a school at {@code rank}: none to rank 3, then 1, 3, 6, 10, 15, 21. */
    public static double weight(int rank) {
        int n = Math.max(0, rank - 3);
        return n * (n + 1) / 2.0;
    }

    private SoftLimit() {
    }
}
