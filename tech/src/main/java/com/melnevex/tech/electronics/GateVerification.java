/*
 * Derives the truth table a board computes by driving each input pattern at 24 000 mV or 0 through
 * BoardCircuit, letting the capacitors settle. verify compares that table with the gate's own.
 */
package com.melnevex.tech.electronics;

/**
 * Checks a board against a gate's truth table, and holds the proof boards
 * used by the salvage examples.
 */
public final class GateVerification {
    private GateVerification() {
    }

    /** The truth table a board computes, in {@link GateDefinition}'s bit order. */
    public static int truthTable(BoardDesign design, int inputCount) {
        int table = 0;
        for (int pattern = 0; pattern < 1 << inputCount; pattern++) {
            // The pattern bits follow GateDefinition's order: bit 0 drives A and bit 1 drives B.
            int a = (pattern & 1) != 0 ? 24_000 : 0;
            int b = (pattern & 2) != 0 ? 24_000 : 0;
            // Settle capacitors by evaluating until they stop moving (bounded).
            int[] caps = new int[0];
            BoardCircuit.Result r = null;
            // The loop stops after at most 64 evaluations. A board whose capacitors are still
            // moving is then read at its last state.
            for (int i = 0; i < 64; i++) {
                r = BoardCircuit.evaluate(design, 24_000, a, b, caps);
                if (java.util.Arrays.equals(r.capacitorMillivolts(), caps)) break;
                caps = r.capacitorMillivolts();
            }
            if (r != null && r.state().outputActive()) table |= 1 << pattern;
        }
        return table;
    }

    /** True when the board behaves as the gate says. */
    public static boolean verify(BoardDesign design, GateDefinition gate) {
        // For a one-input gate only patterns 0 and 1 are tried, with B held low.
        return truthTable(design, gate.inputCount()) == gate.truthTable();
    }

    /** A one-transistor inverter board. */
    public static BoardDesign exampleInverter() {
        return BoardDesign.single(GateDefinition.NOT);
    }

    /** A two-transistor NAND board. */
    public static BoardDesign exampleNand() {
        return BoardDesign.single(GateDefinition.NAND);
    }
}
