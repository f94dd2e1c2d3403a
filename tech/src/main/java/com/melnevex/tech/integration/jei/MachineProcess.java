/*
 * Holds one read-only JEI card as plain data: the machine stack, up to three input and output
 * Parts, an optional output summary and rule lines. It also has formatting helpers that the card
 * builders share. The compact constructor enforces the three-part limit and stores immutable
 * copies of the lists. Each Part is either items or a fluid, told apart by whether fluid is null.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.tier.TierStat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

import org.jspecify.annotations.Nullable;

/**
 * A single exhibit card for one machine: what goes in (up to three parts),
 * what comes out (up to three parts), and a few short text lines.
 *
 * @param id        recipe id -- cards from one category must have distinct ids
 * @param machine   the stack shown in the crafting station slot
 * @param inputs    items or fluids going in
 * @param outputs   items or fluids coming out
 * @param outputText optional one-line output summary drawn in the output column
 * @param lines     the rule text, drawn under the slots (wrapped, cut off when out of room)
 */
public record MachineProcess(String id, ItemStack machine, List<Part> inputs, List<Part> outputs,
                             @Nullable Component outputText, List<Component> lines) {

    /** Most parts in a slot row. */
    public static final int MAX_PARTS = 3;

    public MachineProcess {
        // MAX_PARTS keeps the output row inside the 176-pixel card in MachineProcessCategory,
        // where the third output slot starts at x 150.
        if (inputs.size() > MAX_PARTS || outputs.size() > MAX_PARTS) {
            throw new IllegalArgumentException(id + ": at most three inputs and outputs");
        }
        // The lists are copied after the size check; List.copyOf also rejects null elements.
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
        lines = List.copyOf(lines);
    }

    /**
     * One slot's worth of process: either an item (possibly with several
     * interchangeable variants) or a fluid with an amount.
     *
     * @param items    empty for fluid parts
     * @param fluid    {@code null} for item parts
     * @param mb       fluid amount in millibuckets
     * @param note     optional tooltip line explaining the slot (rates, conditions)
     */
    public record Part(List<ItemStack> items, @Nullable Fluid fluid, long mb, @Nullable Component note) {

        /** An item part; several stacks cycle in the slot. */
        public static Part item(ItemStack... stacks) {
            return new Part(Arrays.asList(stacks), null, 0, null);
        }

        public static Part fluid(Fluid fluid, long mb) {
            return new Part(List.of(), fluid, mb, null);
        }

        /**
         * Returns a new Part and leaves this one unchanged, so a note can be chained onto item()
         * or fluid().
         */
        public Part note(Component note) {
            return new Part(items, fluid, mb, note);
        }

        public boolean isFluid() {
            return fluid != null;
        }
    }

    /** Whole-number formatting with grouping separators. */
    public static String whole(double value) {
        // Rounds to no decimals with comma grouping in the root locale; for example, 7680.4 gives
        // "7,680".
        return String.format(Locale.ROOT, "%,.0f", value);
    }

    /** Under two minutes as seconds, otherwise as minutes. */
    public static Component duration(double seconds) {
        // The threshold is strict: 119.5 s reads as seconds, while 150 s passes 2.5 to the minutes
        // text.
        return seconds < 120
                ? Component.translatable("jei.melnevex_tech.time.seconds", TierStat.number(seconds))
                : Component.translatable("jei.melnevex_tech.time.minutes", TierStat.number(seconds / 60));
    }
}
