/*
 * Each blueprint names a part list, an output item supplier, a count and an optional research key.
 * The static list built on first use by all() is the whole catalogue, and byId searches it in
 * order. Part maps are built from alternating item/count arguments into an insertion-ordered,
 * unmodifiable map, so parts keep the order they are declared in. Output items are resolved
 * through their suppliers only when result() is called.
 */
package com.melnevex.tech.electronics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Something the small electronics lab can etch: a blank board and etchant
 * plus the listed parts make the output. A blueprint naming a research is
 * locked until that research is finished; the others are built in.
 */
public record Blueprint(String id, Map<Supplier<? extends Item>, Integer> parts, Supplier<? extends Item> output,
                        int count, @Nullable String research) {

    /**
     * Only a null research counts as built in. Any string, whatever it holds, sends the question
     * to the research lookup in BlueprintKnowledge.
     */
    public boolean builtIn() {
        return research == null;
    }

    /** A fresh stack of what the blueprint makes. */
    public ItemStack result() {
        return new ItemStack(output.get(), count);
    }

    /**
     * Arguments are read two at a time, so (TRANSISTOR, 2, RESISTOR, 2) gives two entries. The i +
     * 1 < length bound drops an odd trailing argument. A repeated item keeps its first position
     * but takes the later count. A non-Integer count fails its cast with ClassCastException.
     */
    private static Map<Supplier<? extends Item>, Integer> parts(Object... pairs) {
        Map<Supplier<? extends Item>, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            @SuppressWarnings("unchecked")
            Supplier<? extends Item> item = (Supplier<? extends Item>) pairs[i];
            m.put(item, (Integer) pairs[i + 1]);
        }
        return java.util.Collections.unmodifiableMap(m);
    }

    /**
     * Null until all() first runs, then the same list is returned on every call.
     */
    private static List<Blueprint> all;

    /** Every blueprint, in lab order; the order is the index the lab menus use. */
    public static List<Blueprint> all() {
        if (all == null) {
            // List.of is immutable, and its positions are the indices that BlueprintKnowledge.mask
            // turns into bits.
            all = List.of(
                    new Blueprint("logic_board", parts(
                            ElectronicsContent.TRANSISTOR, 2, ElectronicsContent.RESISTOR, 2),
                            ElectronicsContent.LOGIC_BOARD, 1, null),
                    new Blueprint("power_board", parts(
                            ElectronicsContent.RESISTOR, 4, ElectronicsContent.CAPACITOR, 2),
                            ElectronicsContent.POWER_BOARD, 1, null),
                    new Blueprint("microcontroller_256b", parts(
                            ElectronicsContent.TRANSISTOR, 4, ElectronicsContent.RESISTOR, 1,
                            ElectronicsContent.CAPACITOR, 1),
                            ElectronicsContent.MICROCONTROLLER_256B, 1, "digital_logic"),
                    new Blueprint("microcontroller_1k", parts(
                            ElectronicsContent.TRANSISTOR, 8, ElectronicsContent.RESISTOR, 2,
                            ElectronicsContent.CAPACITOR, 2),
                            ElectronicsContent.MICROCONTROLLER_1K, 1, "microcontroller_1k"),
                    new Blueprint("microcontroller_4k", parts(
                            ElectronicsContent.TRANSISTOR, 16, ElectronicsContent.RESISTOR, 4,
                            ElectronicsContent.CAPACITOR, 4),
                            ElectronicsContent.MICROCONTROLLER_4K, 1, "automation"));
        }
        return all;
    }

    /**
     * A linear search by exact id; a null or unknown id gives null.
     */
    public static @Nullable Blueprint byId(@Nullable String id) {
        if (id == null) return null;
        for (Blueprint b : all()) if (b.id().equals(id)) return b;
        return null;
    }
}
