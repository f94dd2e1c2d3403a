// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset
package net.minecraft.world.level.levelgen.presets;

/** A world type offered when a world is created. */
public class WorldPreset {
}
