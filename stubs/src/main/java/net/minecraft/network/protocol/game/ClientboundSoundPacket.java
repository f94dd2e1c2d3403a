// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundPacket
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** Tells one client to play a sound at a point. */
public record ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                     float volume, float pitch, long seed) implements Packet<Object> {

    public Holder<SoundEvent> getSound() { return sound; }

    public SoundSource getSource() { return source; }

    /**
     * Exact here, while Minecraft stores coordinates as int eighths, so 1.3 reads back as 1.25.
     */
    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public long getSeed() { return seed; }
}
