// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
