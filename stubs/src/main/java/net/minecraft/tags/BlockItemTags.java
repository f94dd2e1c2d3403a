// Stand-in for Minecraft's net.minecraft.tags.BlockItemTags
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Tags that exist both for blocks and for their items, under one name. */
public final class BlockItemTags {
    public static final Pair COAL_ORES = create("coal_ores");
    public static final Pair BIRCH_LOGS = create("birch_logs");

    /** The block tag and item tag of one name. */
    public record Pair(TagKey<Block> block, TagKey<Item> item) {
    }

    private BlockItemTags() {
    }

    private static Pair create(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return new Pair(TagKey.create(Registries.BLOCK, id), TagKey.create(Registries.ITEM, id));
    }
}
