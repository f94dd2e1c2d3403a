// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Unlike Minecraft's SoundEvent, no fixed range is kept, so every event here acts as a
 * variable-range one.
 */
public record SoundEvent(Identifier location) {

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
