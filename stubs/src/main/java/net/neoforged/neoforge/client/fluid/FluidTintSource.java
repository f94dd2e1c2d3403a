// Stand-in for NeoForge's net.neoforged.neoforge.client.fluid.FluidTintSource
package net.neoforged.neoforge.client.fluid;

import net.minecraft.world.level.material.FluidState;

/** The colour a fluid is tinted with, as ARGB. */
@FunctionalInterface
public interface FluidTintSource {
    int color(FluidState state);
}
