/*
 * Computes one tick of a board from its design, the rail voltage, two input voltages and last
 * tick's capacitor voltages. A raw board turns its parts into a stage voltage and a current draw.
 * A gated board evaluates its gates as booleans and drives the stage at the full rail or at zero.
 * Either stage then feeds a capacitor ladder whose last element is the output, and the summed
 * current gives an effective resistance. Callers pass capacitorMillivolts back in as the history
 * on the next tick.
 */
package com.melnevex.tech.electronics;

import java.util.Arrays;

/**
 * Evaluates a board for one tick. Pure: the capacitor history passed in is
 * never changed; the new charges come back in the {@link Result}.
 */
public final class BoardCircuit {
    /** A rail at or above this counts as high. */
    public static final int HIGH_MV = 3_000;
    /** Each resistor is 1 kΩ. */
    public static final int RESISTOR_OHMS = 1_000;
    /** Each transistor draws this much while switched on, in mA. */
    public static final int TRANSISTOR_MA = 1;
    /** Fraction of the gap a capacitor closes each tick, in 1/16ths. */
    public static final int CHARGE_STEP = 4;

    /**
     * The board's electrical state: whether it has voltage, whether its
     * output is driving, its effective resistance, the current it asks for
     * and how full its capacitors are (0 to 1000).
     */
    public record State(boolean energized, boolean outputActive, int resistanceMilliohms,
                        int requestedMilliamps, int capacitorChargePermille) {}

    /**
     * capacitorMillivolts is the history for the next call. outputMillivolts is 0 unless the
     * output is active, even when the last capacitor holds some charge.
     */
    public record Result(State state, int[] capacitorMillivolts, int outputMillivolts) {}

    private BoardCircuit() {
    }

    /** A board with only input A. */
    public static Result evaluate(BoardDesign design, int voltage, int inputAMillivolts, int[] history) {
        return evaluate(design, voltage, inputAMillivolts, 0, history);
    }

    public static Result evaluate(BoardDesign design, int voltage, int inputAMillivolts, int inputBMillivolts,
                                  int[] history) {
        final int caps = design.capacitors();
        // A null history reads as all capacitors empty.
        final int[] old = history == null ? new int[0] : history;
        final int[] next = new int[caps];
        if (voltage <= 0 || design.isEmpty()) {
            // Without a rail the capacitors bleed down, their charge measured against the 24 V rail
            // a frame runs its board on.
            for (int i = 0; i < caps; i++) next[i] = i < old.length ? old[i] * 3 / 4 : 0;
            // Only a board with no capacitors and an empty history takes this path, and it hands
            // back the history array itself.
            if (next.length == old.length && Arrays.equals(next, old) && caps == 0) {
                return new Result(new State(false, false, 0, 0, 0), old, 0);
            }
            // Worked example: two capacitors bled to 12 000 and 6 000 mV on an unpowered board
            // give 18 000 × 1000 / (24 000 × 2) = 375 permille.
            return new Result(new State(false, false, 0, 0, permille(next, voltage > 0 ? voltage : 24_000)), next, 0);
        }
        // Inputs are thresholds: 3 000 mV or more counts as high, regardless of how far above.
        final boolean a = inputAMillivolts >= HIGH_MV;
        final boolean b = inputBMillivolts >= HIGH_MV;

        long milliamps = 0;
        int stageMillivolts;
        if (design.gates().isEmpty()) {
            if (design.transistors() > 0) {
                // Input A switches the full rail through, and each transistor draws 1 mA only
                // while switched on.
                stageMillivolts = a ? voltage : 0;
                if (a) milliamps += (long) design.transistors() * TRANSISTOR_MA;
            } else {
                stageMillivolts = voltage;
            }
            if (design.resistors() > 0) {
                // A chain of n resistors tapped after the first: the output sits at (n-1)/n of the
                // rail, and one resistor alone just limits current.
                int n = design.resistors();
                // For example, 4 resistors on a 24 000 mV stage leave 24 000 × 3 / 4 = 18 000 mV.
                if (n > 1) stageMillivolts = (int) ((long) stageMillivolts * (n - 1) / n);
                // A switch that is off draws nothing through the chain. A board with no transistor
                // always draws, for example 24 000 / (1 000 × 4) = 6 mA for four resistors.
                if (stageMillivolts > 0 || design.transistors() == 0) {
                    // mA = mV / Ω across the whole chain.
                    milliamps += voltage / ((long) RESISTOR_OHMS * n);
                }
            }
        } else {
            // The layout matches the gate sources: index 0 is A, index 1 is B, and 2 + k is gate
            // k's output. BoardDesign keeps every source below the reading gate's own index.
            final boolean[] values = new boolean[2 + design.gates().size()];
            values[0] = a;
            values[1] = b;
            int i = 2;
            for (BoardDesign.Gate g : design.gates()) {
                boolean out = g.definition().apply(values[g.inputA()], values[g.inputB()]);
                values[i++] = out;
                // A gate draws its own transistors' current only while its output is high.
                if (out) milliamps += (long) g.definition().transistors() * TRANSISTOR_MA;
            }
            stageMillivolts = values[values.length - 1] ? voltage : 0;
            // Unlike on a raw board, loose transistors on a gated board draw all the time, and the
            // resistors draw whatever the output does.
            milliamps += (long) design.transistors() * TRANSISTOR_MA;
            if (design.resistors() > 0) milliamps += voltage / (RESISTOR_OHMS * design.resistors());
        }

        int outputMillivolts = stageMillivolts;
        if (caps > 0) {
            // The capacitors form a ladder: the first follows the stage, each next one follows the
            // one before it, and the output is the last capacitor's voltage.
            int drive = stageMillivolts;
            for (int i = 0; i < caps; i++) {
                int before = i < old.length ? old[i] : 0;
                int gap = drive - before;
                // CHARGE_STEP / 16 closes a quarter of the gap per tick, so charging from 0 toward
                // 24 000 mV goes 6 000, then 10 500, and so on.
                int step = gap * CHARGE_STEP / 16;
                // Integer division rounds gaps under 4 mV to zero, so they are closed 1 mV at a
                // time instead. This lets the settling loop in GateVerification reach a fixed
                // point.
                if (step == 0 && gap != 0) step = Integer.signum(gap);
                // Clamping to the present rail also pulls down charge left over from a higher
                // rail.
                next[i] = Math.clamp(before + step, 0, voltage);
                // Each capacitor that is still charging adds 1 mA. A discharging one adds nothing.
                if (gap > 0) milliamps += 1;
                drive = next[i];
            }
            outputMillivolts = next[caps - 1];
        }
        boolean active = outputMillivolts >= HIGH_MV;
        int ma = (int) Math.min(Integer.MAX_VALUE, milliamps);
        // The current is converted to milliohms: 24 000 mV at 6 mA gives 24 000 × 1 000 / 6 = 4
        // 000 000. With no current the resistance is capped at 10 000 000.
        int resistance = ma <= 0 ? 10_000_000 : (int) Math.min(10_000_000L, (long) voltage * 1_000L / ma);
        return new Result(new State(true, active, resistance, ma, permille(next, voltage)), next,
                active ? outputMillivolts : 0);
    }

    /**
     * Returns the mean capacitor voltage as a fraction of the rail, in permille, clamped to
     * 0–1000.
     */
    private static int permille(int[] caps, int voltage) {
        if (caps.length == 0 || voltage <= 0) return 0;
        long sum = 0;
        for (int c : caps) sum += c;
        return (int) Math.clamp(sum * 1_000L / ((long) voltage * caps.length), 0L, 1_000L);
    }
}
