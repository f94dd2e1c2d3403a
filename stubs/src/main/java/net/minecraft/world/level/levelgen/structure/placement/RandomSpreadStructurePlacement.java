// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/**
 * One start per grid cell of {@code spacing} chunks, placed at random inside the cell but at
 * least {@code separation} chunks from the next cell's start.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        super(salt);
        if (spacing <= separation) throw new IllegalArgumentException("spacing must be larger than separation");
        this.spacing = spacing;
        this.separation = separation;
    }

    public int spacing() {
        return spacing;
    }

    /** The chunk the structure may start in, for the cell holding chunk {@code (x, z)}. */
    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cellX = Math.floorDiv(x, spacing);
        int cellZ = Math.floorDiv(z, spacing);
        RandomSource random = RandomSource.create(cellX * 341873128712L + cellZ * 132897987541L + seed + salt);
        int range = spacing - separation;
        // Always a uniform offset, where the game can also use a triangular spread that leans
        // toward the middle of the cell.
        int ox = random.nextInt(range);
        int oz = random.nextInt(range);
        return new ChunkPos(cellX * spacing + ox, cellZ * spacing + oz);
    }
}
