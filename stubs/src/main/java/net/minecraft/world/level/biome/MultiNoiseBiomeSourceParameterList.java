// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList
package net.minecraft.world.level.biome;

/** A named set of climate points for a multi-noise biome source. */
public final class MultiNoiseBiomeSourceParameterList {
}
