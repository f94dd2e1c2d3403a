// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementModifier
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** One step of a feature's placement: from a position, the positions to place at. */
public interface PlacementModifier {
    /** A placement step as a data pack writes it: its registered type under {@code type}, then that type's fields. */
    com.mojang.serialization.Codec<PlacementModifier> CODEC = net.minecraft.core.registries.BuiltInRegistries
            .forKey(net.minecraft.core.registries.Registries.PLACEMENT_MODIFIER_TYPE).byNameCodec()
            .dispatch(PlacementModifier::codec, codec -> codec);

    Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin);

    MapCodec<? extends PlacementModifier> codec();
}
