// Stand-in for Minecraft's net.minecraft.client.renderer.block.FluidModel
package net.minecraft.client.renderer.block;

import java.util.function.Supplier;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.neoforged.neoforge.client.fluid.FluidTintSource;

import org.jspecify.annotations.Nullable;

/** How a fluid looks: its still, flowing and overlay sprites and its tint, or a renderer of its own. */
public record FluidModel(Material.Baked stillMaterial, Material.Baked flowingMaterial,
        Material.@Nullable Baked overlayMaterial, FluidTintSource tintSource, @Nullable FluidRenderer customRenderer) {

    /** A fluid model before its materials are resolved to sprites. */
    public record Unbaked(Material stillMaterial, Material flowingMaterial, @Nullable Material overlayMaterial,
            FluidTintSource tintSource) {
        public FluidModel bake(MaterialBaker materials, Supplier<String> debugName) {
            return new FluidModel(materials.get(stillMaterial, debugName), materials.get(flowingMaterial, debugName),
                    overlayMaterial == null ? null : materials.get(overlayMaterial, debugName), tintSource, null);
        }
    }
}
