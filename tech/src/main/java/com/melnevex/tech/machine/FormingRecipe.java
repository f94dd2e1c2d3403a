/*
 * Lists the former's fixed recipes as enum constants, each holding its input tag, counts, output
 * item and fuel ticks. Saved data names a recipe by its key, and menu data by its ordinal. Both
 * lookups fall back to IRON_PLATE when nothing matches.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.CoreItems;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What the Coal Metal Former can press: a tag of input items, how many one batch takes, the result
 * and how many ticks of fuel a cycle burns. Saved by {@link #key}.
 */
public enum FormingRecipe {
    /**
     * Constant order sets the ordinals that fromId reads, so reordering changes what a menu id
     * means. Saves rely on the key strings instead.
     */
    IRON_PLATE("iron_plate", Items.IRON_INGOT, "ingots/iron", 1, CoreItems.IRON_PLATE::get, 1, 200),
    COPPER_WIRE("copper_wire", Items.COPPER_INGOT, "ingots/copper", 1, CoreItems.COPPER_WIRE::get, 3, 100),
    /**
     * IRON_GEAR takes 4 matching ingots per batch and yields 1 gear over 300 ticks of fuel.
     */
    IRON_GEAR("iron_gear", Items.IRON_INGOT, "ingots/iron", 4, CoreItems.IRON_GEAR::get, 1, 300);

    public final String key;
    /** The item shown for the input (the tag may hold more). */
    public final Item previewInput;
    public final TagKey<Item> ingredient;
    public final int inputCount;
    public final Supplier<Item> output;
    public final int outputCount;
    /** Ticks of fuel one cycle takes. */
    public final int ticks;

    FormingRecipe(String key, Item previewInput, String tag, int inputCount, Supplier<Item> output,
                  int outputCount, int ticks) {
        this.key = key;
        this.previewInput = previewInput;
        // The tag is always in the c namespace, so "ingots/iron" becomes c:ingots/iron.
        this.ingredient = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", tag));
        this.inputCount = inputCount;
        this.output = output;
        this.outputCount = outputCount;
        this.ticks = ticks;
    }

    /** Whether the stack can feed this recipe (count aside). */
    public boolean accepts(ItemStack stack) {
        // The preview item also passes on its own, so an iron ingot is accepted even if the tag
        // holds nothing.
        return !stack.isEmpty() && (stack.is(ingredient) || stack.is(previewInput));
    }

    /** One batch's result, as a fresh stack. */
    public ItemStack result() {
        // The output supplier is only resolved here, and each call returns a new stack that the
        // caller may change.
        return new ItemStack(output.get(), outputCount);
    }

    /** The recipe saved under {@code key}; unknown keys read as {@link #IRON_PLATE}. */
    public static FormingRecipe fromKey(String key) {
        for (FormingRecipe r : values()) {
            if (r.key.equals(key)) {
                return r;
            }
        }
        return IRON_PLATE;
    }

    /** The recipe with this ordinal (menu data); out of range reads as {@link #IRON_PLATE}. */
    public static FormingRecipe fromId(int id) {
        FormingRecipe[] all = values();
        return id >= 0 && id < all.length ? all[id] : IRON_PLATE;
    }
}
