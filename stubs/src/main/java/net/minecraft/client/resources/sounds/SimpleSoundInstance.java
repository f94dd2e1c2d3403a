// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/** A sound to play once, with its pitch and volume. */
public record SimpleSoundInstance(SoundEvent sound, float pitch, float volume) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        // Only the sound, pitch and volume are kept here; Minecraft's forUI also puts the sound on
        // the master channel and plays it relative to the listener.
        return new SimpleSoundInstance(sound, pitch, volume);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch);
    }

    /** A sound heard wherever the listener is, as cave ambience is. */
    public static SimpleSoundInstance forLocalAmbience(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, pitch, volume);
    }

    /** A sound at a place; the stand-in keeps only what it sounds like, not where. */
    public SimpleSoundInstance(SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch,
            net.minecraft.util.RandomSource random, double x, double y, double z) {
        this(sound, pitch, volume);
    }
}
