// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; there is no audio here. */
public class SoundManager {
    public void stop(SoundInstance sound) {
    }

    /**
     * This does nothing here, unlike Minecraft, whose manager passes the sound to its engine to
     * play.
     */
    public void play(SoundInstance sound) {
    }
}
