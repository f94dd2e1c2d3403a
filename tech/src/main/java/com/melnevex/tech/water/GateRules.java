package com.melnevex.tech.water;

/**
 * The sluice gate's rules on pure numbers and functions: how open the gate is, and how it reshapes
 * when water stands above the opening it is set to.
 *
 * <p>A gate is cranked open or closed, one eighth at a time, and stays wherever the crank left it; a
 * signal, when present, decides instead.
 */
public final class GateRules {

    /** Total eighths: shut at 0, open at 8. */
    public static final int FULL = 8;

    private GateRules() {}

    /**
     * The opening the gate wears: a signal (1..15) wins and maps onto 1..8 eighths; without one the crank
     * does, which may be 0 for a gate shut by hand.
     */
    public static int opening(int signal, int setting) {
        // Rounds the signal up onto eighths: signal 1 gives (8+14)/15 = 1, signal 15 gives 8, so
        // any signal opens the gate at least one eighth.
        if (signal > 0) return Math.clamp((Math.min(signal, 15) * FULL + 14) / 15, 1, FULL);
        return Math.clamp(setting, 0, FULL);
    }

    /** Turn the crank one eighth open ({@code down == false}) or closed, clamped to the range. */
    public static int crank(int setting, boolean down) {
        // Cranking past either end does nothing, because the result is clamped to 0..8.
        return Math.clamp(setting + (down ? -1 : 1), 0, FULL);
    }

    /**
     * The outcome of one reshape: the opening after it, the water left at the mouth, and how much of the
     * excess the world took.
     */
    public record Reshape(int opening, int water, int placed) {
        /** True while the water left keeps the gate more open than {@code target}. */
        public boolean jammed(int target) {
            return opening > target;
        }
    }

    /**
     * One reshape: water above the target opening is offered to {@code place}, which returns how much it
     * took; the gate stays open at least as far as the water left. Returns the new opening, the water left,
     * and the amount placed.
     */
    public static Reshape reshape(int water, int target, java.util.function.IntUnaryOperator place) {
        // Out-of-range inputs are clamped first, so the result always lies in 0..8.
        int goal = Math.clamp(target, 0, FULL);
        int held = Math.clamp(water, 0, FULL);
        // Water at or below the target needs no reshape, and place is never called.
        if (held <= goal) return new Reshape(goal, held, 0);
        int excess = held - goal;
        // A callback reporting more than it was offered, or a negative amount, is clamped to
        // 0..excess.
        int placed = Math.clamp(place.applyAsInt(excess), 0, excess);
        int left = held - placed;
        // The gate cannot close below the water it still holds, e.g. target 2 with 6 held and 1
        // placed gives opening 5, so jammed(2) is true.
        return new Reshape(Math.max(goal, left), left, placed);
    }
}
