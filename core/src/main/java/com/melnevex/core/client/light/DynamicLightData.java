/*
 * Declares two data maps under one id, one keyed by items and one by entity types, both decoding
 * the same Emission; register adds them when NeoForge collects data map types.
 */
package com.melnevex.core.client.light;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * The data maps that say what gives off dynamic light: {@code melnevex_core:dynamic_light} on
 * items (held or dropped) and on entity types. They are synced, so a client lights what the
 * server's data says. Registered on both sides, since the server loads and sends them.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class DynamicLightData {

    /** A light level 0 to 15, and whether the light goes out under water. */
    public record Emission(int luminance, boolean waterSensitive) {
        public static final Emission DARK = new Emission(0, false);

        /**
         * luminance outside 0 to 15 fails decoding; water_sensitive may be left out and then reads
         * false, so {"luminance": 12} gives Emission(12, false).
         */
        public static final Codec<Emission> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 15).fieldOf("luminance").forGetter(Emission::luminance),
                Codec.BOOL.optionalFieldOf("water_sensitive", false).forGetter(Emission::waterSensitive)
        ).apply(i, Emission::new));
    }

    /**
     * The false passed to synced marks the sync as not mandatory, so a client without these maps
     * is not turned away.
     */
    public static final DataMapType<Item, Emission> ITEMS = DataMapType
            .builder(id("dynamic_light"), Registries.ITEM, Emission.CODEC)
            .synced(Emission.CODEC, false)
            .build();

    /**
     * Same id as ITEMS; the two registries keep the maps apart.
     */
    public static final DataMapType<EntityType<?>, Emission> ENTITIES = DataMapType
            .builder(id("dynamic_light"), Registries.ENTITY_TYPE, Emission.CODEC)
            .synced(Emission.CODEC, false)
            .build();

    private DynamicLightData() {}

    @SubscribeEvent
    static void register(RegisterDataMapTypesEvent event) {
        event.register(ITEMS);
        event.register(ENTITIES);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}
