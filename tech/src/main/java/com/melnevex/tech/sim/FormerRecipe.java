/*
 * Describes one former recipe and decides which items feed it: the exact preview item, an item
 * whose base key is that item, or any item the catalog tags with the recipe's tag.
 */
package com.melnevex.tech.sim;

import org.jspecify.annotations.Nullable;

/**
 * A former recipe in model terms: the preview input item, the input tag, how many a batch takes,
 * the output item and count, and the ticks one cycle takes.
 */
public record FormerRecipe(String key, String input, String tag, int inputCount, String output, int outputCount,
                           int ticks) {

    /** Whether {@code item} feeds this recipe: the preview item itself or anything carrying the tag. */
    public boolean accepts(Catalog catalog, @Nullable String item) {
        return item != null && (item.equals(input) || ItemKeys.base(item).equals(input) || catalog.hasTag(item, tag));
    }
}
