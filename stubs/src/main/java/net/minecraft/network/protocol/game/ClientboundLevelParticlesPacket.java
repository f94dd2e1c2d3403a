// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

/** Particles to show at a point. */
public class ClientboundLevelParticlesPacket implements Packet<ClientGamePacketListener> {
    private final ParticleOptions particle;
    private final boolean overrideLimiter;
    private final boolean alwaysShow;
    private final double x;
    private final double y;
    private final double z;
    private final float xDist;
    private final float yDist;
    private final float zDist;
    private final float maxSpeed;
    private final int count;

    /**
     * Minecraft's packet has a handle method that passes it to the client listener's particle
     * handler; this stub overrides no handle method.
     */
    public ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, float xDist, float yDist, float zDist, float maxSpeed, int count) {
        this.particle = particle;
        this.overrideLimiter = overrideLimiter;
        this.alwaysShow = alwaysShow;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xDist = xDist;
        this.yDist = yDist;
        this.zDist = zDist;
        this.maxSpeed = maxSpeed;
        this.count = count;
    }

    public ParticleOptions getParticle() { return particle; }

    public boolean isOverrideLimiter() { return overrideLimiter; }

    public boolean alwaysShow() { return alwaysShow; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getXDist() { return xDist; }

    public float getYDist() { return yDist; }

    public float getZDist() { return zDist; }

    public float getMaxSpeed() { return maxSpeed; }

    public int getCount() { return count; }
}
