/*
 * Builds the model layer locations a creature's renderer needs. All four share one identifier made
 * from the creature's id and differ only by layer name, so each creature gets four distinct keys:
 * adult body, baby body, and the two collars.
 */
package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.creature.Creature;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.Identifier;

/** The four model layers every creature registers: body and collar, each adult and baby. */
public final class CreatureLayers {

    public static ModelLayerLocation adult(final Creature<?> creature) {
        return layer(creature, "main");
    }

    public static ModelLayerLocation baby(final Creature<?> creature) {
        return layer(creature, "baby");
    }

    public static ModelLayerLocation adultCollar(final Creature<?> creature) {
        return layer(creature, "collar");
    }

    public static ModelLayerLocation babyCollar(final Creature<?> creature) {
        return layer(creature, "baby_collar");
    }

    /**
     * The same creature and kind always give equal locations, so registering a layer and looking
     * it up later can call these separately.
     */
    private static ModelLayerLocation layer(final Creature<?> creature, final String kind) {
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath("melnevex_adventure", creature.id()), kind);
    }

    private CreatureLayers() {
    }
}
