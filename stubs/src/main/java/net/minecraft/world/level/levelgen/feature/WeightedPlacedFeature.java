// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.WeightedPlacedFeature
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** One choice of a random selector and the chance it is taken. */
public record WeightedPlacedFeature(Holder<PlacedFeature> feature, float chance) {
}
