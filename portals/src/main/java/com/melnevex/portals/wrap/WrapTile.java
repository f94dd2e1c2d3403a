package com.melnevex.portals.wrap;

import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * One tile of the wrapped plane; coordinates outside it alias into it.
 *
 * @param chunksX how many chunks the plane repeats along on the x axis
 * @param chunksZ likewise on the z axis
 */
public record WrapTile(int chunksX, int chunksZ) {

    public WrapTile {
        if (chunksX < 1 || chunksZ < 1) {
            throw new IllegalArgumentException("a tile is at least one chunk each way");
        }
    }

    /** The plane, in blocks. */
    public int blocksX() {
        return chunksX * 16;
    }

    public int blocksZ() {
        return chunksZ * 16;
    }

    /**
     * Whether a chunk coordinate lies inside the tile.
     */
    public boolean holdsChunk(int x, int z) {
        return x >= 0 && x < chunksX && z >= 0 && z < chunksZ;
    }

    /**
     * Wrap a chunk coordinate into the tile.
     */
    public int chunkX(int chunkX) {
        return Math.floorMod(chunkX, chunksX);
    }

    public int chunkZ(int chunkZ) {
        return Math.floorMod(chunkZ, chunksZ);
    }

    public long chunk(long packedChunkPos) {
        int x = ChunkPos.getX(packedChunkPos);
        int z = ChunkPos.getZ(packedChunkPos);
        if (holdsChunk(x, z)) {
            return packedChunkPos;
        }
        // Each axis wraps on its own; with 4 by 3 chunks, the packed position (-1, 5) becomes (3,
        // 2).
        return ChunkPos.pack(chunkX(x), chunkZ(z));
    }

    /**
     * Wrap a position into the tile; a position already inside is returned
     * as it is, without allocating.
     */
    public BlockPos block(BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();
        // This is the same test as holds, done on ints so that the common in-tile case returns
        // without allocating.
        if (x >= 0 && x < blocksX() && z >= 0 && z < blocksZ()) {
            return pos;
        }
        return new BlockPos(Math.floorMod(x, blocksX()), pos.getY(), Math.floorMod(z, blocksZ()));
    }

    /** {@link #block(BlockPos)} on a packed position. */
    public long block(long packedBlockPos) {
        int x = BlockPos.getX(packedBlockPos);
        int z = BlockPos.getZ(packedBlockPos);
        if (x >= 0 && x < blocksX() && z >= 0 && z < blocksZ()) {
            return packedBlockPos;
        }
        return BlockPos.asLong(Math.floorMod(x, blocksX()),
                BlockPos.getY(packedBlockPos),
                Math.floorMod(z, blocksZ()));
    }

    /** Does the plane hold this position? */
    public boolean holds(double x, double z) {
        return x >= 0 && x < blocksX() && z >= 0 && z < blocksZ();
    }

    /**
     * The offset, in whole tiles of blocks, that moves a coordinate onto the
     * tile.
     */
    public double shiftX(double x) {
        return shift(x, blocksX());
    }

    public double shiftZ(double z) {
        return shift(z, blocksZ());
    }

    private static double shift(double at, int width) {
        // Flooring makes negative coordinates map onto the tile as well: at -1 on a width of 32
        // this is -1 tile, so the shift is +32.
        double tiles = Math.floor(at / width);
        // Returns 0, not -0.
        return tiles == 0 ? 0 : -tiles * width;
    }

    /**
     * The alias of {@code x} nearest to {@code near}.
     */
    public int nearestChunkX(int x, int near) {
        // Rounding, not flooring: the nearest alias may lie on either side.
        return x + chunksX * Math.round((float) (near - x) / chunksX);
    }

    public int nearestChunkZ(int z, int near) {
        return z + chunksZ * Math.round((float) (near - z) / chunksZ);
    }

    /**
     * Every alias of a chunk that falls in the square of the given radius
     * around a center, as packed chunk coordinates.
     */
    public void aliasesNear(int chunkX, int chunkZ, int centerX, int centerZ, int radius, LongConsumer out) {
        int baseX = chunkX(chunkX);
        int baseZ = chunkZ(chunkZ);
        int width = chunksX;
        int depth = chunksZ;
        // A ceiling division gives the first alias at or past the left edge. With base 2, width 5,
        // center 0 and radius 3 that is ceil(-5 / 5) = -1, alias -3; the upper bound floor(1 / 5)
        // = 0 gives alias 2.
        int minI = Math.floorDiv(centerX - radius - baseX + width - 1, width);
        int maxI = Math.floorDiv(centerX + radius - baseX, width);
        int minK = Math.floorDiv(centerZ - radius - baseZ + depth - 1, depth);
        int maxK = Math.floorDiv(centerZ + radius - baseZ, depth);
        // When the square is narrower than the tile, min can exceed max and nothing is reported; a
        // wide square reports several aliases of one chunk.
        for (int i = minI; i <= maxI; i++) {
            for (int k = minK; k <= maxK; k++) {
                out.accept(ChunkPos.pack(baseX + i * width, baseZ + k * depth));
            }
        }
    }
}
