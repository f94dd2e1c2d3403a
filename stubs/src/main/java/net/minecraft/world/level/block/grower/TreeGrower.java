// Stand-in for Minecraft's net.minecraft.world.level.block.grower.TreeGrower
package net.minecraft.world.level.block.grower;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Which tree a sapling grows into: a pick from the normal trees, the mega trees (for a two by two
 * of saplings) or the trees with bee nests (near flowers), else the fallback.
 */
public final class TreeGrower {
    /**
     * Every argument is dropped, so no tree is ever picked; vanilla keeps them to grow one.
     */
    public TreeGrower(String name, WeightedList<ResourceKey<ConfiguredFeature<?, ?>>> trees, WeightedList<ResourceKey<ConfiguredFeature<?, ?>>> megaTrees,
                      WeightedList<ResourceKey<ConfiguredFeature<?, ?>>> flowerTrees, ResourceKey<ConfiguredFeature<?, ?>> fallback) {
    }
}
