// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions
package net.minecraft.core.particles;

/** A coloured dust particle: RGB colour and scale. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
