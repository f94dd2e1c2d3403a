package com.melnevex.tech.water;

import java.util.function.IntUnaryOperator;

/**
 * Siphon rules kept free of world access: reading shore levels, planning flow, and sizing
 * hoses and their water volume.
 */
public final class SiphonRules {
    private SiphonRules() {}

    /** Longest hose between two ends, in metres. */
    public static final int MAX_METRES = 24;

    /** Water a hose holds per metre, in mB. */
    public static final int HOSE_MB_PER_M = 50;
    /** Highest the crest may rise above the intake surface, in metres. */
    public static final double MAX_LIFT_M = 8;
    /** Head at or below which the siphon counts as level. */
    public static final double MIN_HEAD_M = 0.0625;
    /** Flow rate scale: rate is this times the square root of the effective head. */
    public static final double RATE_K = 1000;
    /** Friction length in metres: a hose this long halves the effective head. */
    public static final double FRICTION_M = 16;
    /** Upper bound on the flow rate. */
    public static final double MAX_RATE = 2 * RATE_K;

    /** Length of the keeper's transfer cycle. */
    public static final int CYCLE = 10;
    /** Most full cells walked up from a mouth when reading the surface. */
    public static final int SURFACE_SCAN = 16;
    /** Rise of the rope's arch above its chord at the midpoint, in metres. */
    public static final double ARCH_M = 1;

    /** A shore as the plumbing sees it: the water surface in blocks, and whether there is water. */
    public record End(double level, boolean wet) {}

    /**
     * Read a shore from the stored water at and above its mouth. A dry mouth reads at the middle
     * of the mouth block, {@code mouthY + 0.5}.
     */
    public static End end(int mouthY, IntUnaryOperator stored) {
        double surface = surface(mouthY, stored);
        return Double.isNaN(surface) ? new End(mouthY + 0.5, false) : new End(surface, true);
    }

    /**
     * Where the water's top stands: walk up from the mouth cell through consecutive full cells
     * (at most {@link #SURFACE_SCAN}), then add the top cell's own fraction. {@code NaN} for a
     * dry mouth.
     */
    public static double surface(int y, IntUnaryOperator stored) {
        // stored gives mB at an offset of cells above the mouth; 1000 mB is a full cell.
        int here = stored.applyAsInt(0);
        if (here <= 0) return Double.NaN;
        int step = 0;
        while (here >= 1000 && step < SURFACE_SCAN) {
            int above = stored.applyAsInt(step + 1);
            // A full column ending under an empty cell stands exactly at that cell's floor.
            if (above <= 0) return y + step + 1.0;        // full cell with nothing above
            here = above;
            step++;
        }
        // After SURFACE_SCAN full cells the walk stops, so a deeper column reads as its top cell's
        // fraction at most that high: a full 16-cell stack gives y + 16 + 1.0.
        return y + step + here / 1000.0;
    }

    public enum Verdict {
        FLOWS,      // enough head: water runs from the intake to the outlet
        LEVEL,      // the surfaces are level within MIN_HEAD_M
        DRY,        // the intake mouth has no water; nothing to prime
        TOO_HIGH    // the crest is more than MAX_LIFT_M above the intake surface
    }

    /** Everything the keeper needs to decide what to do this cycle. */
    public record Plan(Verdict verdict, int intake, double head, double rate) {}

    /**
     * Plan one cycle between shore 0 ({@code endA}) and shore 1 ({@code endB}). The higher
     * surface is the intake; the crest limits the lift and the head sets the rate.
     */
    public static Plan plan(End endA, End endB, double crest, double metres) {
        // Intake is the higher surface; a tie goes to shore 0 if it has water.
        int intake = endA.level() > endB.level() || (endA.level() == endB.level() && endA.wet()) ? 0 : 1;
        End in = intake == 0 ? endA : endB;
        End out = intake == 0 ? endB : endA;
        if (!in.wet()) return new Plan(Verdict.DRY, intake, 0, 0);
        // Lift is measured from the intake surface, not from its mouth.
        if (crest - in.level() > MAX_LIFT_M) return new Plan(Verdict.TOO_HIGH, intake, 0, 0);
        double head = in.level() - out.level();
        // Head is clamped at zero so a reading never reports a negative head.
        if (head <= MIN_HEAD_M) return new Plan(Verdict.LEVEL, intake, Math.max(0, head), 0);
        return new Plan(Verdict.FLOWS, intake, head, rate(head, metres));
    }

    /**
     * Flow rate for a head over a hose length:
     * {@code RATE_K · √(head / (1 + metres / FRICTION_M))}, capped at {@link #MAX_RATE}.
     */
    public static double rate(double head, double metres) {
        if (head <= 0) return 0;
        // Friction scales the head down: 16 m of hose halves it, so head 1 over 16 m gives
        // 1000·√0.5 ≈ 707; negative lengths count as zero.
        return Math.min(MAX_RATE, RATE_K * Math.sqrt(head / (1 + Math.max(0, metres) / FRICTION_M)));
    }

    /** Largest amount one step may move for this head: half the head, in mB. */
    public static int maxStep(double head) {
        // For example a head of 0.3 m allows 150 mB per step.
        return head <= 0 ? 0 : (int) Math.floor(head * 1000 / 2);
    }

    /**
     * The water a hose of this length holds: metres (at least one) × {@link #HOSE_MB_PER_M},
     * rounded up to whole 125 mB.
     */
    public static int volume(double metres) {
        // Lengths under one metre are billed as one: 0.4 m gives 50 mB, which rounds up to 125.
        int mb = (int) Math.ceil(Math.max(1, metres) * HOSE_MB_PER_M);
        // Integer ceiling to the next multiple of 125: 9.5 m is 475 mB, stored as 500.
        return (mb + 125 - 1) / 125 * 125;
    }

    /** The rope curve between the shores: chord plus an arch of {@link #ARCH_M} over its midpoint. */
    public static double arch(double ya, double yb, double t) {
        // t runs 0 to 1 along the rope; the parabola term adds ARCH_M at t = 0.5 and nothing at
        // either end.
        return ya + (yb - ya) * t + 4 * ARCH_M * t * (1 - t);
    }

    /** The highest point of the arch between two mouths. */
    public static double crest(double ya, double yb) {
        // Setting the derivative of arch to zero gives t = 0.5 + (yb - ya)/(8·ARCH_M); the literal
        // 8 matches only while ARCH_M is 1. Clamping keeps steep ropes peaking at the higher end.
        double t = Math.clamp(0.5 + (yb - ya) / 8.0, 0, 1);   // where the arch peaks, kept on the rope
        return arch(ya, yb, t);
    }

    /** Hoses a span of this length needs: one per started metre, at least one. */
    public static int hoses(double metres) {
        // The small epsilon keeps an exact whole length such as 5.0000000001 from costing an extra
        // hose.
        return Math.max(1, (int) Math.ceil(metres - 1e-9));
    }
}
