// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementModifier
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** One step of a feature's placement: from a position, the positions to place at. */
public interface PlacementModifier {
    Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin);

    MapCodec<? extends PlacementModifier> codec();
}
