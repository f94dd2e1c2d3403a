// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelBaker
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.Variant;

/** Bakes models during resource loading. */
public interface ModelBaker {
    /** The model named by the variant, baked with its rotation. */
    BlockStateModelPart bake(Variant variant);
}
