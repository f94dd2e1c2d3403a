package com.melnevex.core.sight;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * A kind of ore Sight can mark.
 *
 * <p>Most ores are read by the {@code c:ores/<material>} block tag, so any mod's ore filed there
 * is marked too. Amethyst is read by Melnevex's own {@code melnevex_core:sight/amethyst} tag.
 *
 * <p>Each kind carries the player level at which it opens and its colour.
 */
public record SightOre(String id, TagKey<Block> tag, int color, int unlock,
                       // The item standing for the ore, or null for none.
                       @Nullable Identifier icon) {

    /**
     * At most this many kinds can be listed.
     */
    public static final int MOST_LISTED = 20;

    /** Every kind Sight knows, in the order offered. */
    public static final List<SightOre> ALL = List.of(
            ore("copper", 0, 0xFFF08A4B),
            ore("iron", 0, 0xFFE8D2B8),
            amethyst(),
            ore("coal", 0, 0xFFB8C0D0),
            ore("tin", 3, 0xFFA7D4E8),
            ore("gold", 4, 0xFFFFD84A),
            ore("redstone", 5, 0xFFFF4D4D),
            ore("lapis", 5, 0xFF4D7CFF),
            ore("lead", 8, 0xFF8C9BD6),
            ore("zinc", 8, 0xFF7FE0C2),
            ore("silver", 8, 0xFFF2F6FA),
            ore("diamond", 12, 0xFF4DEBFF),
            ore("emerald", 12, 0xFF3DDC6E),
            ore("quartz", 15, 0xFFF7EFE4),
            ore("uranium", 18, 0xFFBFFF3A),
            ore("chromium", 25, 0xFF6FD6A0),
            ore("nickel", 25, 0xFFD9E39A),
            ore("cobalt", 35, 0xFF2E6BFF),
            ore("manganese", 35, 0xFFD86FB5),
            // Read by the netherite scrap ore tag rather than its own id.
            new SightOre("ancient_debris", ores("netherite_scrap"), 0xFFC9825B, 40, null));

    /**
     * Ids are unique within ALL, so each id maps to exactly one kind.
     */
    private static final Map<String, SightOre> BY_ID = new HashMap<>();

    static {
        for (SightOre o : ALL) {
            BY_ID.put(o.id, o);
        }
    }

    /** A kind keyed by the {@code c:ores/} material that also names it. */
    private static SightOre ore(String material, int unlock, int color) {
        // A kind made here has the same id as its material and no icon.
        return new SightOre(material, ores(material), color, unlock, null);
    }

    /** The amethyst kind: read by {@code melnevex_core:sight/amethyst}, open at level 0. */
    private static SightOre amethyst() {
        return new SightOre("amethyst", TagKey.create(Registries.BLOCK,
                Identifier.fromNamespaceAndPath("melnevex_core", "sight/amethyst")),
                0xFFB57CFF, 0, Identifier.withDefaultNamespace("amethyst_shard"));
    }

    private static TagKey<Block> ores(String material) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores/" + material));
    }

    /** The kind named by {@code id}, or null for an unknown one. */
    public static @Nullable SightOre byId(String id) {
        return BY_ID.get(id);
    }

    /** The translation key of this ore's name. */
    public String nameKey() {
        return "melnevex_core.sight.ore." + id;
    }

    public boolean unlockedAt(int level) {
        // Unlock is inclusive: diamond, at 12, is open at level 12 itself.
        return level >= unlock;
    }
}
