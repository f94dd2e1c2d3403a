/*
 * Describes a gate by its label, input count, truth table and transistor cost. The compact
 * constructor normalises every field, apply reads one bit of the table, and encode/decode give the
 * slash-separated text that BoardDesign and GateLibrary embed.
 */
package com.melnevex.tech.electronics;

import java.util.Locale;

/**
 * A logic gate as a player knows it: a label, one or two inputs, and a truth
 * table. Bit {@code i} of {@code truthTable} is the output for the input
 * pattern {@code i} (input A is bit 0, input B bit 1).
 */
public record GateDefinition(String label, int inputCount, int truthTable, int transistors) {

    /**
     * NOT's table 0b01 outputs high for pattern 0 (A low) and low for pattern 1.
     */
    public static final GateDefinition NOT = new GateDefinition("NOT", 1, 0b01, 1);
    public static final GateDefinition BUFFER = new GateDefinition("BUF", 1, 0b10, 2);
    public static final GateDefinition NAND = new GateDefinition("NAND", 2, 0b0111, 2);
    public static final GateDefinition AND = new GateDefinition("AND", 2, 0b1000, 3);
    public static final GateDefinition NOR = new GateDefinition("NOR", 2, 0b0001, 2);
    public static final GateDefinition OR = new GateDefinition("OR", 2, 0b1110, 3);
    public static final GateDefinition XOR = new GateDefinition("XOR", 2, 0b0110, 4);

    public GateDefinition {
        label = label == null ? "" : label.strip();
        inputCount = Math.clamp(inputCount, 1, 2);
        // The table is masked to 2 bits for one input and 4 bits for two. For example, 0b1111 on a
        // one-input gate becomes 0b11.
        truthTable &= (1 << (1 << inputCount)) - 1;
        // Every gate costs at least one transistor, so a high gate always adds some current in
        // BoardCircuit.
        transistors = Math.max(1, transistors);
    }

    /** The gate's output for the given inputs; B is ignored on a one-input gate. */
    public boolean apply(boolean a, boolean b) {
        // Worked example: XOR (0b0110) with A high and B low gives pattern 1, and bit 1 is set, so
        // the output is high.
        int pattern = (a ? 1 : 0) | (inputCount > 1 && b ? 2 : 0);
        return (truthTable >> pattern & 1) != 0;
    }

    /** A stock gate by label, or null. */
    public static GateDefinition stock(String label) {
        // The match ignores case, so "nand" finds NAND. The label must be non-null.
        return switch (label.toUpperCase(Locale.ROOT)) {
            case "NOT" -> NOT;
            case "BUF" -> BUFFER;
            case "NAND" -> NAND;
            case "AND" -> AND;
            case "NOR" -> NOR;
            case "OR" -> OR;
            case "XOR" -> XOR;
            default -> null;
        };
    }

    /** The compact text form used by boards and the gate library: {@code LABEL/inputs/table/transistors}. */
    public String encode() {
        // The separators used by boards and the library become '_', so a label "A/B" comes back as
        // "A_B" after a round trip.
        return label.replace('/', '_').replace(';', '_').replace(',', '_') + "/" + inputCount + "/" + truthTable
                + "/" + transistors;
    }

    /** Reads {@link #encode()}'s form; a bare stock label is accepted too. Null when unreadable. */
    public static GateDefinition decode(String text) {
        if (text == null || text.isBlank()) return null;
        String[] p = text.strip().split("/");
        // A single token is only looked up as a stock label. An unknown one gives null.
        if (p.length == 1) return stock(p[0]);
        try {
            // A missing table defaults to 0, and missing transistors default to 1. Only a
            // number-format failure is caught here.
            return new GateDefinition(p[0], Integer.parseInt(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 0,
                    p.length > 3 ? Integer.parseInt(p[3]) : 1);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
