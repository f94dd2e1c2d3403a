/*
 * Placement step that repeats an ore origin count times on home ground and passes it through once
 * elsewhere. Home is decided separately for each origin: first by biome membership, then by the
 * worldgen surface height measured against the generator's sea level. The codec lets configs leave
 * out either home criterion.
 */
package com.melnevex.core.material;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * A metal's home ground: in the listed biomes, or where the surface stands at least {@code minAltitude}
 * blocks above sea level, a deposit is tried {@code count} times; elsewhere once, so the metal stays
 * findable away from home.
 */
public record DepositHome(HolderSet<Biome> biomes, int minAltitude, int count) implements PlacementModifier {

    /**
     * If biomes is omitted it becomes an empty set, and if min_altitude is omitted it becomes
     * Integer.MAX_VALUE, which no surface can reach, so a missing criterion never matches. count
     * is required and must be 1 to 64.
     */
    public static final MapCodec<DepositHome> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.holderSet(Registries.BIOME).optionalFieldOf("biomes", HolderSet.empty())
                    .forGetter(DepositHome::biomes),
            Codec.INT.optionalFieldOf("min_altitude", Integer.MAX_VALUE).forGetter(DepositHome::minAltitude),
            Codec.intRange(1, 64).fieldOf("count").forGetter(DepositHome::count)
    ).apply(i, DepositHome::new));

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin) {
        // Each copy is the unchanged origin. For example, count 8 at home yields the same position
        // eight times, and one time elsewhere.
        return Stream.generate(() -> origin).limit(home(context, origin) ? count : 1);
    }

    /** Whether the position lies on the metal's home ground. */
    private boolean home(PlacementContext context, BlockPos origin) {
        if (biomes.contains(context.getLevel().getBiome(origin))) return true;
        int surface = context.getHeight(Heightmap.Types.WORLD_SURFACE_WG, origin.getX(), origin.getZ());
        // Widened to long so the subtraction cannot overflow. Example: a surface at 140 with sea
        // level 63 gives 77, which is home when minAltitude is 77 or less.
        return (long) surface - context.generator().getSeaLevel() >= minAltitude;
    }

    @Override
    public MapCodec<DepositHome> codec() {
        return CODEC;
    }
}
