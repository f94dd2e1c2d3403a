/*
 * Holds the item tag keys witchery refers to. HERBS is melnevex_magic:herbs, and its members come
 * from tag data rather than from code.
 */
package com.melnevex.magic.school.witchery;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** The virtues witchery works with, as item tags. */
public final class Virtue {

    /** Herbs: what hangs on a drying rack and goes into a kettle as greens. */
    public static final TagKey<Item> HERBS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("melnevex_magic", "herbs"));

    private Virtue() {
    }
}
