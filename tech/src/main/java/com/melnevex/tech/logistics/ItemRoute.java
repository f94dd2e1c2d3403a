/*
 * Holds one route as an immutable record that the codec reads and writes. The compact constructor
 * tidies every value, whether the codec or other code builds it. A static matcher decides whether
 * an item resource passes a route's filter text.
 */
package com.melnevex.tech.logistics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * A standing order of a pipe controller: move what matches {@code filter}
 * from one endpoint to another, at most {@code perSecond} a second (items,
 * or millibuckets for fluid controllers). Endpoints are named by id.
 */
public record ItemRoute(int id, String from, String to, String filter, int perSecond) {

    /**
     * Filter and per_second are optional in saved data and default to empty (match anything) and
     * 1. Decoded values still pass through the compact constructor.
     */
    public static final Codec<ItemRoute> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(ItemRoute::id),
            Codec.STRING.fieldOf("from").forGetter(ItemRoute::from),
            Codec.STRING.fieldOf("to").forGetter(ItemRoute::to),
            Codec.STRING.optionalFieldOf("filter", "").forGetter(ItemRoute::filter),
            Codec.INT.optionalFieldOf("per_second", 1).forGetter(ItemRoute::perSecond))
            .apply(i, ItemRoute::new));

    public ItemRoute {
        // A null filter becomes empty and spaces are trimmed, so " #c:ingots " is kept as
        // "#c:ingots".
        filter = filter == null ? "" : filter.strip();
        // A rate of zero or below is raised to 1.
        perSecond = Math.max(1, perSecond);
    }

    /** An empty filter takes anything; a leading {@code #} names an item tag; otherwise an item id. */
    public static boolean matches(String filter, ItemResource resource) {
        // An empty resource never matches, even under an empty filter.
        if (resource.isEmpty()) return false;
        if (filter == null || filter.isBlank()) return true;
        if (filter.startsWith("#")) {
            // The text after the # must parse as an identifier; an unparsable tag or id matches
            // nothing instead of throwing.
            Identifier tag = Identifier.tryParse(filter.substring(1));
            return tag != null && resource.toStack().is(TagKey.create(Registries.ITEM, tag));
        }
        Identifier id = Identifier.tryParse(filter);
        return id != null && id.equals(BuiltInRegistries.ITEM.getKey(resource.getItem()));
    }
}
