/*
 * One tag key in the melnevex_core namespace; which items it covers comes from data pack tag
 * files, not from code.
 */
package com.melnevex.core.magic;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** Item tags of the magic layer. */
public final class MagicTags {

    /** Worn items a spell may be imbued into. */
    public static final TagKey<Item> IMBUABLE_WORN =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("melnevex_core", "imbuable_worn"));

    private MagicTags() {}
}
