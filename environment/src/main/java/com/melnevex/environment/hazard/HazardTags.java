package com.melnevex.environment.hazard;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Tags the hazard systems key off.
 */
public final class HazardTags {

    /** Blocks that count as an open flame. */
    public static final TagKey<Block> OPEN_FLAMES = TagKey.create(Registries.BLOCK, id("open_flames"));

    /** Items that strike a spark when used on a block. */
    public static final TagKey<Item> IGNITERS =
            TagKey.create(Registries.ITEM, id("igniters"));

    private HazardTags() {
    }

    /**
     * Both tags live in the melnevex_environment namespace, so the tag data must sit under that
     * namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
