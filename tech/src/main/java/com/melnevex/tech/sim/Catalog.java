package com.melnevex.tech.sim;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Item rules the simulation needs and cannot invent: how big a stack is,
 * what an item is worth as fuel, what it smelts into, and the lab data.
 */
public interface Catalog {

    /** The most any slot stack can hold, whatever the catalog claims. */
    int ABSOLUTE_MAX_STACK = 99;

    /** The item's max stack. */
    int maxStack(String item);

    /** The item's ticks as former fuel. */
    int formerFuelTicks(String item);

    /** Whether the item carries the tag (given without '#'). */
    boolean hasTag(String item, String tag);

    /** The former recipe for a key, null when unknown. */
    @Nullable FormerRecipe formerRecipe(String key);

    /** What one item becomes in one smelting, null when unknown/none. */
    @Nullable Smelt smelt(String item);

    /** One smelting: the result an item becomes, and how many come out. */
    record Smelt(String result, int count) {}

    /** The item's ticks as generator fuel; the former-fuel ticks by default. */
    default int generatorFuelTicks(String item) {
        return formerFuelTicks(item);
    }

    /** The item's ticks as boiler fuel; the generator-fuel ticks by default. */
    default int boilerFuelTicks(String item) {
        return generatorFuelTicks(item);
    }

    /** The item keys a lab needs. */
    record LabItems(String blankBoard, String etchant, String salt,
                    String ironIngot, String waterBucket, String bucket,
                    String etchedBoard, Set<String> parts) {}

    /** What a lab builds: an id, the output, its parts with counts, and an optional research. */
    record LabBlueprint(String id, String output,
                        Map<String, Integer> parts, @Nullable String research) {}

    /** The lab items, when this catalog has them. */
    default @Nullable LabItems labItems() {
        return null;
    }

    /** One blueprint by id, when this catalog has it. */
    default @Nullable LabBlueprint blueprint(String id) {
        return null;
    }

    /** What one item salvages into, item to count; null when none. */
    default @Nullable Map<String, Integer> salvage(String item) {
        return null;
    }

    /**
     * What one stack of this item may hold in a slot: the max stack or
     * the absolute ceiling, whichever is lower.
     */
    default int slotCapacity(String item) {
        // Capped at 99 even when the catalog's max stack is larger; for example a max stack of 128
        // gives 99.
        return Math.min(ABSOLUTE_MAX_STACK, maxStack(item));
    }

    /**
     * Whether an item passes one filter string: a blank filter passes
     * everything, a '#'-filter asks the tag question, anything else is
     * exact equality.
     */
    default boolean passes(String filter, String item) {
        // An empty or all-whitespace filter passes every item, the same as null.
        if (filter == null || filter.isBlank()) {
            return true;
        }
        return filter.startsWith("#")
                ? hasTag(item, filter.substring(1))
                : filter.equals(item);
    }
}
