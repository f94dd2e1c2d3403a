package com.melnevex.portals.client.water;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.fluid.FluidTintSource;

/** One water fluid model with custom textures and tint, shared by still and flowing water. */
public final class WaterAppearance {
    /** 0xFF53B4C5: an opaque blue tint applied to all water. */
    private static final FluidTintSource TINT = state -> 0xFF53B4C5;
    private WaterAppearance() {}

    /** Replaces only still/flowing water and leaves the vanilla table untouched. */
    public static Map<Fluid, FluidModel> models(Map<Fluid, FluidModel> original, MaterialBaker materials) {
        // Still, flowing and overlay textures all come from the mod namespace under block/water_.
        FluidModel water = new FluidModel.Unbaked(material("still"), material("flow"), material("overlay"), TINT)
            .bake(materials, () -> "Hard Hoof water");
        // A copy, so the map passed in is never modified.
        HashMap<Fluid, FluidModel> result = new HashMap<>(original);
        result.put(Fluids.WATER, water);
        // One baked model is shared by both water fluids, so still and flowing water always look
        // the same.
        result.put(Fluids.FLOWING_WATER, water);
        return result;
    }

    private static Material material(String kind) {
        return new Material(Identifier.fromNamespaceAndPath(
            "melnevex_portals", "block/water_" + kind));
    }
}
