// Stand-in for Minecraft's net.minecraft.tags.ItemTags
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Vanilla item tags. */
public final class ItemTags {
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> CANDLES = create("candles");
    public static final TagKey<Item> CAT_COLLAR_DYES = create("cat_collar_dyes");
    public static final TagKey<Item> COALS = create("coals");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> SKULLS = create("skulls");
    public static final TagKey<Item> SPEARS = create("spears");
    public static final TagKey<Item> SWORDS = create("swords");

    private ItemTags() {
    }

    /**
     * Keys here are not interned; the game interns them, so equal tags share one object.
     */
    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
