// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.ConfiguredFeature
package net.minecraft.world.level.levelgen.feature;

/** A feature type with its configuration, as a data pack registers it: here only named by key (a sapling's tree). */
public interface ConfiguredFeature<FC, F extends Feature<FC>> {
}
