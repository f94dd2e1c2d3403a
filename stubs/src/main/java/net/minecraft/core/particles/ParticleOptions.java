// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions
package net.minecraft.core.particles;

/** What to draw for one particle: its type and any settings. */
public interface ParticleOptions {
}
