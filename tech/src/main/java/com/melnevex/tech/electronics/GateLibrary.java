/*
 * Keeps a player's gates as one string in a player data attachment. read parses that string; add
 * rewrites it after dropping any gate with the same label; knows checks by label.
 */
package com.melnevex.tech.electronics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * The gates a player has designed and verified, kept in the player's
 * {@code gate_library} attachment as {@code ;}-separated gate codes.
 */
public final class GateLibrary {
    private GateLibrary() {
    }

    public static List<GateDefinition> parse(String text) {
        List<GateDefinition> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        for (String part : text.split(";")) {
            GateDefinition g = GateDefinition.decode(part);
            // When labels repeat, the first gate with that label wins and later ones are dropped.
            if (g != null && out.stream().noneMatch(o -> o.label().equals(g.label()))) out.add(g);
        }
        return out;
    }

    public static String format(List<GateDefinition> gates) {
        StringBuilder sb = new StringBuilder();
        for (GateDefinition g : gates) {
            if (!sb.isEmpty()) sb.append(';');
            sb.append(g.encode());
        }
        return sb.toString();
    }

    /** The player's gates, in the order they were added. */
    public static List<GateDefinition> read(Player player) {
        return parse(player.getData(ElectronicsContent.GATE_LIBRARY));
    }

    /** Adds or replaces (by label) a gate in the player's library. */
    public static void add(Player player, GateDefinition gate) {
        List<GateDefinition> gates = read(player);
        // A replaced gate is removed and then appended, so it moves to the end of the order.
        gates.removeIf(g -> g.label().equals(gate.label()));
        gates.add(gate);
        player.setData(ElectronicsContent.GATE_LIBRARY, format(gates));
    }

    public static boolean knows(Player player, String label) {
        // Unlike GateDefinition.stock, the label comparison here is exact and case-sensitive.
        return read(player).stream().anyMatch(g -> g.label().equals(label));
    }
}
