// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.HeightmapPlacement
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/** Moves the position up or down to the top of its column by the heightmap; none where the column is empty. */
public record HeightmapPlacement(Heightmap.Types heightmap) implements PlacementModifier {
    /**
     * An unknown heightmap name makes valueOf throw rather than give a decode error as the game's
     * codec does.
     */
    public static final MapCodec<HeightmapPlacement> CODEC = Codec.STRING.xmap(Heightmap.Types::valueOf, Heightmap.Types::name)
            .fieldOf("heightmap").xmap(HeightmapPlacement::new, HeightmapPlacement::heightmap);

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin) {
        int y = context.getHeight(heightmap, origin.getX(), origin.getZ());
        return y > context.getLevel().getMinY() ? Stream.of(origin.atY(y)) : Stream.empty();
    }

    @Override
    public MapCodec<? extends PlacementModifier> codec() {
        return CODEC;
    }
}
