// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.CountPlacement
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** The position, as many times as the count. */
public record CountPlacement(int count) implements PlacementModifier {
    public static final MapCodec<CountPlacement> CODEC = Codec.INT.fieldOf("count").xmap(CountPlacement::new, CountPlacement::count);

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin) {
        // A fixed count, where the game samples an int provider for each position.
        return Stream.generate(() -> origin).limit(count);
    }

    @Override
    public MapCodec<? extends PlacementModifier> codec() {
        return CODEC;
    }
}
