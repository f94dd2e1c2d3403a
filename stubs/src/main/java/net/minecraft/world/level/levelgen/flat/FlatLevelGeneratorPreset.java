// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset
package net.minecraft.world.level.levelgen.flat;

/** A named flat world layout. */
public record FlatLevelGeneratorPreset(FlatLevelGeneratorSettings settings) {
}
