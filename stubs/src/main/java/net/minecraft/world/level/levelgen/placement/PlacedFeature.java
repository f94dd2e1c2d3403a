// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** A feature with the placement steps that choose where it goes. */
public record PlacedFeature(Holder<Feature> feature, List<PlacementModifier> placement) {
    /** A placed feature written in place: its feature and its placement steps. */
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Feature.DIRECT_CODEC.<Holder<Feature>>xmap(Holder::direct, Holder::value).fieldOf("feature").forGetter(PlacedFeature::feature),
            PlacementModifier.CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::placement))
            .apply(i, PlacedFeature::new));

    /** A biome's features: one list of placed features for each generation step. */
    public static final Codec<List<HolderSet<PlacedFeature>>> LIST_OF_LISTS_CODEC = DIRECT_CODEC
            .<Holder<PlacedFeature>>xmap(Holder::direct, Holder::value).listOf()
            .<HolderSet<PlacedFeature>>xmap(HolderSet::direct, set -> set.stream().toList()).listOf();

    /** Runs the placement steps from {@code origin}, each on the positions the last gave, and places the feature at each. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Holds a feature rather than the game's configured feature, and its codecs read only
        // inline definitions wrapped in direct holders, where the game's also accept registry
        // names.
        PlacementContext context = new PlacementContext(level, generator);
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier step : placement) positions = positions.flatMap(pos -> step.getPositions(context, random, pos));
        boolean placed = false;
        for (BlockPos pos : positions.toList()) placed |= feature.value().place(level, generator, random, pos);
        return placed;
    }
}
