// Stand-in for Minecraft's net.minecraft.client.renderer.block.FluidStateModelSet
package net.minecraft.client.renderer.block;

import java.util.Map;

import net.minecraft.world.level.material.Fluid;

/** The baked look of each fluid. */
public class FluidStateModelSet {
    private final Map<Fluid, FluidModel> models;
    private final FluidModel missing;

    public FluidStateModelSet(Map<Fluid, FluidModel> models, FluidModel missing) {
        this.models = Map.copyOf(models);
        this.missing = missing;
    }

    /** The fluid's model, or the missing-texture model for a fluid that has none. */
    public FluidModel get(Fluid fluid) {
        return models.getOrDefault(fluid, missing);
    }

    /** The model of the fluid in that state. */
    public FluidModel get(net.minecraft.world.level.material.FluidState state) {
        return get(state.getType());
    }
}
