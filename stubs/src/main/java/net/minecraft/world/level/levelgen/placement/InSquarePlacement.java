// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.InSquarePlacement
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Moves the position to a random column of its chunk's 16 by 16. */
public record InSquarePlacement() implements PlacementModifier {
    public static final MapCodec<InSquarePlacement> CODEC = MapCodec.unit(InSquarePlacement::new);

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin) {
        return Stream.of(origin.offset(random.nextInt(16), 0, random.nextInt(16)));
    }

    @Override
    public MapCodec<? extends PlacementModifier> codec() {
        return CODEC;
    }
}
