// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine
package net.minecraft.client.sounds;

/** The sound system under the sound manager; silent here. */
public class SoundEngine {
}
