// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.HeightRangePlacement
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Moves a placement to a height drawn between two bounds. */
public record HeightRangePlacement(int minInclusive, int maxInclusive) implements PlacementModifier {
    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin) {
        // Uniform between fixed bounds, unlike the game's height provider; an inverted range gives
        // minInclusive.
        int y = minInclusive + random.nextInt(Math.max(1, maxInclusive - minInclusive + 1));
        return Stream.of(new BlockPos(origin.getX(), y, origin.getZ()));
    }

    @Override
    public MapCodec<? extends PlacementModifier> codec() {
        return MapCodec.unit(this);
    }
}
