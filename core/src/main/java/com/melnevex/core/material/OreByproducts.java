/*
 * Declares a per-item data map that pairs an ore item with a byproduct item and a frequency, read
 * from data files and synced to clients. The codec defines the entry format, the map type is built
 * from it, the subscriber registers that type when the registration event fires, and lookups read
 * an entry through an item stack's holder.
 */
package com.melnevex.core.material;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.jspecify.annotations.Nullable;

/** A data map on items naming the byproduct an ore yields and how often ({@code every},
 *  default 10). Any item can declare one through a data map JSON file. */
@EventBusSubscriber(modid = "melnevex_core")
public record OreByproducts(Item byproduct, int every) {
    /**
     * The byproduct must name a registered item; every must be a positive integer and decodes as
     * 10 when left out.
     */
    public static final Codec<OreByproducts> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("byproduct").forGetter(OreByproducts::byproduct),
            ExtraCodecs.POSITIVE_INT.optionalFieldOf("every", 10).forGetter(OreByproducts::every)
    ).apply(i, OreByproducts::new));

    /**
     * Reuses the same codec for syncing; false makes the synced map optional for clients.
     */
    public static final DataMapType<Item, OreByproducts> MAP = DataMapType.builder(
            Identifier.fromNamespaceAndPath("melnevex_core", "ore_byproducts"),
            Registries.ITEM,
            CODEC
    ).synced(CODEC, false).build();

    @SubscribeEvent
    public static void register(RegisterDataMapTypesEvent event) {
        event.register(MAP);
    }

    /**
     * Returns null for an empty stack without touching the map, and also for any item that has no
     * entry.
     */
    public static @Nullable OreByproducts of(ItemStack ore) {
        return ore.isEmpty() ? null : ore.typeHolder().getData(MAP);
    }
}
