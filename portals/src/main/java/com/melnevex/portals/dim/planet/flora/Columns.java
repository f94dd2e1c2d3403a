package com.melnevex.portals.dim.planet.flora;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A lazily filled cache of ground columns around a chunk: surface height,
 * surface kind and standing water, each read once per column.
 */
final class Columns {

    /** Marks a column that has not been read yet. */
    private static final int UNREAD = -2_147_483_647;

    /**
     * The chunk plus a 16-block border on each side.  Columns further out are
     * clamped to the nearest edge column.
     */
    private static final int SPAN = 48;

    private final WorldGenLevel level;
    private final int minX;
    private final int minZ;

    private final int[] top = new int[SPAN * SPAN];
    private final int[] water = new int[SPAN * SPAN];
    private final Ground.Surface[] surface = new Ground.Surface[SPAN * SPAN];
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    Columns(WorldGenLevel level, ChunkPos chunk) {
        this.level = level;
        this.minX = chunk.getMinBlockX() - 16;
        this.minZ = chunk.getMinBlockZ() - 16;
        Arrays.fill(top, UNREAD);
    }

    private int index(int x, int z) {
        // Columns outside the 48-block span clamp to the edge column, so far lookups repeat the
        // border value.
        int i = Math.clamp(x - minX, 0, SPAN - 1);
        int j = Math.clamp(z - minZ, 0, SPAN - 1);
        // Row-major index; UNREAD sits only in top, so top alone decides whether the column has
        // been read.
        int k = j * SPAN + i;
        if (top[k] == UNREAD) {
            // Fills all three arrays for this column together, so surface and water are valid
            // whenever top is.
            read(k, minX + i, minZ + j);
        }
        return k;
    }

    /** The surface block's y at an absolute column. */
    int top(int x, int z) {
        return top[index(x, z)];
    }

    /** What kind of surface sits at an absolute column. */
    Ground.Surface surface(int x, int z) {
        return surface[index(x, z)];
    }

    /** The top of standing water at an absolute column, or
     *  {@code Integer.MIN_VALUE} if there is none. */
    int water(int x, int z) {
        return water[index(x, z)];
    }

    private void read(int k, int x, int z) {
        // OCEAN_FLOOR counts water as air, so minus one is the highest solid block under any
        // water.
        int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
        BlockState state = level.getBlockState(pos.set(x, y, z));
        // The heightmap may land on existing trees; walk down through logs,
        // leaves and bee nests to the ground below.
        for (int i = 0; i < 64 && y > level.getMinY() && (state.is(BlockTags.LOGS)
                || state.is(BlockTags.LEAVES) || state.is(Blocks.BEE_NEST)); i++) {
            state = level.getBlockState(pos.set(x, --y, z));
        }
        top[k] = y;
        surface[k] = kind(state);
        // Stays MIN_VALUE when the block above the surface is not water, matching Ground.NO_WATER.
        int w = Integer.MIN_VALUE;
        // Counts water upward from just above the surface, at most 63 blocks; the last wet y is
        // the water top.
        for (int yy = y + 1; yy < y + 64 && level.getFluidState(pos.set(x, yy, z)).is(FluidTags.WATER); yy++) {
            w = yy;
        }
        water[k] = w;
    }

    /** What kind of surface a block implies: overworld substrate is soil;
     *  sand, gravel, snow and clay are loose; anything else is rock. */
    static Ground.Surface kind(BlockState state) {
        // Checked first, so a block in both the substrate and loose tags counts as soil.
        if (state.is(BlockTags.SUBSTRATE_OVERWORLD)) {
            return Ground.Surface.SOIL;
        }
        if (state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                || state.is(BlockTags.SNOW) || state.is(Blocks.CLAY)) {
            return Ground.Surface.LOOSE;
        }
        return Ground.Surface.ROCK;
    }

    /**
     * The columns around an anchor, expressed relative to it.
     */
    Ground around(int x, int y, int z) {
        return new Ground() {
            @Override
            public int top(int dx, int dz) {
                // Heights come back relative to the anchor y, so the anchor column's own top is
                // usually 0.
                return Columns.this.top(x + dx, z + dz) - y;
            }

            @Override
            public Surface surface(int dx, int dz) {
                return Columns.this.surface(x + dx, z + dz);
            }

            @Override
            public int waterTop(int dx, int dz) {
                int w = Columns.this.water(x + dx, z + dz);
                // The no-water marker passes through unshifted, so subtracting y cannot turn it
                // into a real height.
                return w == Integer.MIN_VALUE ? Integer.MIN_VALUE : w - y;
            }
        };
    }
}
