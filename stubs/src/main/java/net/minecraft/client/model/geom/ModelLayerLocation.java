// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayerLocation
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** The name a model layer is registered and baked under. */
public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
