// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** The heightmaps: the top block of a column that counts for each. */
public final class Heightmap {

    private final Types type;
    /** One above the top counted block of each column, by local x and z. */
    private final int[] heights;

    /** A chunk's heightmap of one type, every column starting at the chunk's bottom. */
    public Heightmap(net.minecraft.world.level.chunk.ChunkAccess chunk, Types type) {
        this.type = type;
        this.heights = new int[256];
        java.util.Arrays.fill(heights, chunk.getMinY());
    }

    /** Takes note of a block set at local x, z: the column's top rises if it counts. Whether it changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int i = (z & 15) << 4 | (x & 15);
        // Only ever raises a column: clearing its top block leaves the height as is, while the
        // game's heightmap scans down to the next counted block.
        if (y + 1 <= heights[i] || !type.isOpaque(state)) return false;
        heights[i] = y + 1;
        return true;
    }


    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether the client is sent this map with each chunk. */
        public boolean sendToClient() {
            return this == WORLD_SURFACE || this == MOTION_BLOCKING || this == MOTION_BLOCKING_NO_LEAVES;
        }

        /** The rule as a predicate. */
        public java.util.function.Predicate<BlockState> isOpaque() {
            return this::isOpaque;
        }

        /** Whether a block counts as the top for this map. */
        public boolean isOpaque(BlockState state) {
            // MOTION_BLOCKING_NO_LEAVES counts leaves here as MOTION_BLOCKING does; the game's map
            // skips them.
            return switch (this) {
                case WORLD_SURFACE, WORLD_SURFACE_WG -> !state.isAir();
                case OCEAN_FLOOR, OCEAN_FLOOR_WG -> !state.isAir() && state.getFluidState().isEmpty()
                        && state.getBlock().properties().hasCollision();
                // Snow layers are forced not solid in the game: they block no motion.
                case MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES -> !state.isAir() && !state.is(net.minecraft.world.level.block.Blocks.SNOW)
                        && (state.getBlock().properties().hasCollision() || !state.getFluidState().isEmpty());
            };
        }
    }
}
