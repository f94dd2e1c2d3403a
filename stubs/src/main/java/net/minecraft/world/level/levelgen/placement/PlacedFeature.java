// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature
package net.minecraft.world.level.levelgen.placement;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.Feature;

/** A feature with the placement steps that choose where it goes. */
public record PlacedFeature(Holder<Feature> feature, List<PlacementModifier> placement) {
}
