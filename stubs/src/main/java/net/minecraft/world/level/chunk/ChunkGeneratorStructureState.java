// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState
package net.minecraft.world.level.chunk;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Where a level's structures may start: the structure sets of its seed. */
public class ChunkGeneratorStructureState {
    private final long levelSeed;

    public ChunkGeneratorStructureState(long levelSeed) {
        this.levelSeed = levelSeed;
    }

    public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long levelSeed,
            Object origin, BiomeSource biomeSource, Stream<Holder<StructureSet>> structureSets) {
        // Drops the given structure sets, origin and biome source, unlike Minecraft, whose flat
        // state keeps the sets so their structures can be placed.
        return new ChunkGeneratorStructureState(levelSeed);
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    /** How the structure's sets place it; the stand-in's seed holds no structure sets. */
    public java.util.List<net.minecraft.world.level.levelgen.structure.placement.StructurePlacement> getPlacementsForStructure(
            Holder<net.minecraft.world.level.levelgen.structure.Structure> structure) {
        return java.util.List.of();
    }
}
