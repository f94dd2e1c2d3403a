// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.SamplerContext
package net.minecraft.world.level.levelgen.densityfunction;

/** Where a density function is sampled, for debug readouts. */
public interface SamplerContext {
}
