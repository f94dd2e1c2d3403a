/*
 * Holds the normalised parts-and-gates description of a board. The compact constructor clamps the
 * counts and rewires gate sources, so BoardCircuit can index its value array without further
 * checks. encode and decode give one text form, which both CODEC and STREAM_CODEC reuse for
 * storage and for the network. decode never throws: an unreadable gate is dropped, and any other
 * malformed text gives EMPTY.
 */
package com.melnevex.tech.electronics;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What an etched board carries: its discrete parts and, optionally, a chain
 * of gates.
 *
 * <p>A board without gates is a "raw" board. Its parts make a simple stage:
 * with a transistor, input A switches the output; without one, the resistors
 * form a divider that passes the rail on at a fraction of its voltage; the
 * capacitors smooth and delay the output.
 *
 * <p>A gated board evaluates its gates in order. Each gate's inputs name a
 * source: {@code 0} is input A, {@code 1} input B, and {@code 2 + k} the
 * output of gate {@code k} (earlier gates only). The last gate drives the
 * output.
 */
public record BoardDesign(int resistors, int capacitors, int transistors, List<Gate> gates) {

    /** One gate on the board and where its inputs come from. */
    public record Gate(GateDefinition definition, int inputA, int inputB) {
        /**
         * Negative sources fall back to input A. The upper bound depends on the gate's position,
         * so the BoardDesign constructor enforces it.
         */
        public Gate {
            inputA = Math.max(0, inputA);
            inputB = Math.max(0, inputB);
        }
    }

    public static final BoardDesign EMPTY = new BoardDesign(0, 0, 0, List.of());

    public BoardDesign {
        // Out-of-range counts are clamped, not rejected: 100 resistors become 64, and -1
        // capacitors become 0.
        resistors = Math.clamp(resistors, 0, 64);
        capacitors = Math.clamp(capacitors, 0, 16);
        transistors = Math.clamp(transistors, 0, 64);
        // Gates may only read inputs and the gates before them.
        List<Gate> clean = new ArrayList<>();
        // A null list, a null gate or a gate with no definition is skipped. Skipping shifts the
        // positions of the gates after it, so their sources are re-read against the new positions.
        for (Gate g : gates == null ? List.<Gate>of() : gates) {
            if (g == null || g.definition() == null) continue;
            // Gate k may read sources 0 to k + 1. For example, the third kept gate (clean size 2)
            // reading source 9 is pulled down to 3, the second gate's output.
            int limit = 2 + clean.size();
            clean.add(new Gate(g.definition(), Math.min(g.inputA(), limit - 1), Math.min(g.inputB(), limit - 1)));
        }
        // List.copyOf makes the stored list immutable, so later changes to the caller's list
        // cannot reach it.
        gates = List.copyOf(clean);
    }

    /** A raw board of the given parts. */
    public static BoardDesign raw(int resistors, int capacitors, int transistors) {
        return new BoardDesign(resistors, capacitors, transistors, List.of());
    }

    /** A board of one gate fed from the inputs. */
    public static BoardDesign single(GateDefinition gate) {
        // A one-input gate gets input A on both sources, and apply ignores B.
        return new BoardDesign(0, 0, 0, List.of(new Gate(gate, 0, gate.inputCount() > 1 ? 1 : 0)));
    }

    /** The JEI example: two resistors halving the rail. */
    public static BoardDesign exampleDivider() {
        return raw(2, 0, 0);
    }

    /** True when the board reads the given input (0 = A, 1 = B). */
    public boolean usesInput(int index) {
        if (gates.isEmpty()) {
            // A raw board only has input A, and only a switching stage reads it.
            return index == 0 && transistors > 0;
        }
        for (Gate g : gates) {
            // inputB counts only on two-input gates, because a one-input gate never reads it.
            if (g.inputA() == index) return true;
            if (g.definition().inputCount() > 1 && g.inputB() == index) return true;
        }
        return false;
    }

    public int usedInputCount() {
        // Gives 0, 1 or 2.
        return (usesInput(0) ? 1 : 0) + (usesInput(1) ? 1 : 0);
    }

    /** Every transistor on the board, the gates' own included. */
    public int totalTransistors() {
        int n = transistors;
        // A board from single(NAND) has no loose transistors but totals 2 from the gate.
        for (Gate g : gates) n += g.definition().transistors();
        return n;
    }

    /** The parts etching this board takes, and salvaging it gives back. */
    public Map<BoardComponent, Integer> materialCounts() {
        Map<BoardComponent, Integer> out = new EnumMap<>(BoardComponent.class);
        // Zero counts are left out, so EMPTY yields an empty map. EnumMap keeps the order
        // resistor, capacitor, transistor.
        if (resistors > 0) out.put(BoardComponent.RESISTOR, resistors);
        if (capacitors > 0) out.put(BoardComponent.CAPACITOR, capacitors);
        int t = totalTransistors();
        if (t > 0) out.put(BoardComponent.TRANSISTOR, t);
        return out;
    }

    public boolean isEmpty() {
        return resistors == 0 && capacitors == 0 && transistors == 0 && gates.isEmpty();
    }

    // ---- text form: "r,c,t|GATE/n/table/tr@a,b;..." ----

    public String encode() {
        StringBuilder sb = new StringBuilder();
        // raw(2, 0, 0) encodes as "2,0,0|", and single(NOT) encodes as "0,0,0|NOT/1/1/1@0,0".
        sb.append(resistors).append(',').append(capacitors).append(',').append(transistors).append('|');
        for (int i = 0; i < gates.size(); i++) {
            Gate g = gates.get(i);
            if (i > 0) sb.append(';');
            sb.append(g.definition().encode()).append('@').append(g.inputA()).append(',').append(g.inputB());
        }
        return sb.toString();
    }

    public static BoardDesign decode(String text) {
        if (text == null || text.isBlank()) return EMPTY;
        try {
            // Without '|', the whole text is read as counts and the board has no gates.
            int bar = text.indexOf('|');
            String[] counts = (bar < 0 ? text : text.substring(0, bar)).split(",");
            List<Gate> gates = new ArrayList<>();
            if (bar >= 0 && bar + 1 < text.length()) {
                for (String part : text.substring(bar + 1).split(";")) {
                    // The last '@' is taken because GateDefinition.encode does not replace '@' in
                    // labels.
                    int at = part.lastIndexOf('@');
                    // A gate written without '@' reads input A on both sources.
                    GateDefinition def = GateDefinition.decode(at < 0 ? part : part.substring(0, at));
                    // An unreadable gate is dropped and the rest are kept.
                    if (def == null) continue;
                    int a = 0, b = 0;
                    if (at >= 0) {
                        String[] ins = part.substring(at + 1).split(",");
                        a = Integer.parseInt(ins[0].strip());
                        b = ins.length > 1 ? Integer.parseInt(ins[1].strip()) : 0;
                    }
                    gates.add(new Gate(def, a, b));
                }
            }
            // Missing counts default to 0. A non-numeric or empty first count throws, for example
            // on "|NOT", and falls to the catch.
            return new BoardDesign(Integer.parseInt(counts[0].strip()),
                    counts.length > 1 ? Integer.parseInt(counts[1].strip()) : 0,
                    counts.length > 2 ? Integer.parseInt(counts[2].strip()) : 0, gates);
        } catch (RuntimeException e) {
            // Any parse failure, including a bad gate source number, gives EMPTY instead of a
            // partial board.
            return EMPTY;
        }
    }

    /**
     * Both codecs store the same text as encode(), so decoding normalises whatever was saved.
     */
    public static final Codec<BoardDesign> CODEC = Codec.STRING.xmap(BoardDesign::decode, BoardDesign::encode);

    public static final StreamCodec<ByteBuf, BoardDesign> STREAM_CODEC =
            ByteBufCodecs.STRING_UTF8.map(BoardDesign::decode, BoardDesign::encode);
}
