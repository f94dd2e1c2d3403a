// Stand-in for Minecraft's net.minecraft.client.resources.model.sprite.MaterialBaker
package net.minecraft.client.resources.model.sprite;

import java.util.function.Supplier;

/** Resolves materials to their sprites while models bake. */
@FunctionalInterface
public interface MaterialBaker {
    Material.Baked get(Material material, Supplier<String> debugName);
}
