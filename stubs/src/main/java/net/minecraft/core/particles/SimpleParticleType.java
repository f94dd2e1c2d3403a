// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType
package net.minecraft.core.particles;

/** A particle type with no settings; it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

}
