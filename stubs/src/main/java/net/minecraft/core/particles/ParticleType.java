// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType
package net.minecraft.core.particles;

/** A kind of particle. */
public class ParticleType<T extends ParticleOptions> {
    /**
     * The flag is ignored here; Minecraft keeps it for getOverrideLimiter.
     */
    protected ParticleType(boolean overrideLimiter) {
    }

}
