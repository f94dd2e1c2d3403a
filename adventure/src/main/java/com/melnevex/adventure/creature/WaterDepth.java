package com.melnevex.adventure.creature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Measures how far water reaches upward from a position.
 */
public final class WaterDepth {
    /** A vertical column of blocks, asked whether each holds water. */
    public interface Column {
        boolean water(int y);

        /** The highest y the water run from {@code y} is known to reach;
         * the default vouches only for {@code y} itself. */
        default int waterTo(int y) {
            return y;
        }

        int maxY();
    }

    /** Water blocks from {@code y} upward: 0 if {@code y} is not water,
     * or {@code limit + 1} once the count passes {@code limit}. */
    public static int below(Column column, int y, int limit) {
        // A start that is not water is depth 0, even if there is water above it.
        if (!column.water(y)) return 0;
        int top = y;
        int max = column.maxY();
        // For example, with water at y=10 and y=11 and air at y=12, below(c, 10, 5) returns 2.
        // With water going on past y=15 it returns 6.
        while (top - y + 1 <= limit) {
            // Skip whole sections that hold nothing but water.
            int run = Math.min(column.waterTo(top), max);
            // The jump can overshoot the limit. The loop test then ends the count, and limit + 1
            // is returned.
            if (run > top) {
                top = run;
                continue;
            }
            // Water reaching maxY counts as ending there, so the count never reads above the
            // world.
            if (top >= max || !column.water(top + 1)) {
                return top - y + 1;
            }
            top++;
        }
        return limit + 1;
    }

    /** Water depth upward from {@code pos}, read from its chunk. */
    public static int at(LevelReader level, BlockPos pos, int limit) {
        // Reads the chunk directly so every y in the column comes from one chunk lookup.
        ChunkAccess chunk = level.getChunk(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()));
        return below(new ChunkColumn(chunk, pos, level.getMaxY()), pos.getY(), limit);
    }

    /** A chunk's column; sections that hold nothing but water read
     * straight to their top. */
    private static final class ChunkColumn implements Column {
        private final ChunkAccess chunk;
        private final BlockPos.MutableBlockPos cursor;
        private final int maxY;
        /**
         * MIN_VALUE never matches a real index, so the first waterTo call always examines its
         * section.
         */
        private int section = Integer.MIN_VALUE;
        private boolean allWater;

        ChunkColumn(ChunkAccess chunk, BlockPos pos, int maxY) {
            this.chunk = chunk;
            // A mutable copy keeps x and z fixed while water() changes only y.
            this.cursor = pos.mutable();
            this.maxY = maxY;
        }

        @Override
        public boolean water(int y) {
            return chunk.getFluidState(cursor.setY(y)).is(FluidTags.WATER);
        }

        @Override
        public int waterTo(int y) {
            int index = chunk.getSectionIndex(y);
            // Outside the chunk's sections nothing is known, so the method vouches only for y
            // itself.
            if (index < 0 || index >= chunk.getSectionsCount()) return y;
            if (index != section) {
                section = index;
                LevelChunkSection states = chunk.getSection(index);
                // hasOnlyAir rules out empty sections cheaply. maybeHas may overreport, so
                // sections it is unsure about are walked block by block.
                allWater = !states.hasOnlyAir() && !states.maybeHas(
                        state -> !state.getFluidState().is(FluidTags.WATER));
            }
            // For an all-water section, returns the section's top block. For example, y=20 lies in
            // the section 16..31 and gives 31.
            return allWater ? SectionPos.sectionToBlockCoord(
                    SectionPos.blockToSectionCoord(y)) + 15 : y;
        }

        @Override
        public int maxY() {
            return maxY;
        }
    }

    private WaterDepth() {
    }
}
