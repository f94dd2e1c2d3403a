/*
 * Runs a breadth-first flood fill over packed block positions, asking a caller-supplied probe what
 * each cell is. Open cells join the interior and are expanded in all six directions, and hull
 * cells are collected as walls. Any unknown cell, or a room over the size limit, stops the fill
 * early. The result carries the seal state, both position sets and the interior's bounding box,
 * with EMPTY standing for no room.
 */
package com.melnevex.tech.pressure;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Finds the room around a point: a flood through open cells, stopped by
 * hull cells. The room is sealed when the flood ran out inside its walls; it
 * leaks when it reached an unknown cell (unloaded or outside the world) or
 * grew past its limit.
 */
public final class HullScan {

    /** What one cell is to the scan. */
    public enum Cell { OPEN, HULL, UNKNOWN }

    /** How the room closed: sealed, open to the world, cut by an unloaded or unknown cell, or no room at all. */
    public enum Seal { SEALED, LEAKS, UNLOADED, NO_ROOM }

    /** The room found: its open cells, the hull cells around them, and its bounds. */
    public record Result(Seal seal, LongSet interior, LongSet walls, BlockPos min, BlockPos max) {
        public static final Result EMPTY = new Result(Seal.NO_ROOM, LongSets.EMPTY_SET, LongSets.EMPTY_SET,
                BlockPos.ZERO, BlockPos.ZERO);

        public boolean sealed() {
            return seal == Seal.SEALED;
        }

        /** How many open cells the room holds. */
        public int volume() {
            return interior.size();
        }

        public boolean contains(BlockPos pos) {
            return interior.contains(pos.asLong());
        }

        /** True when {@code pos} is inside the room or within {@code reach} blocks of it (axis by axis). */
        public boolean near(BlockPos pos, int reach) {
            // The box test ignores the room's shape: any position within reach of the bounds
            // counts, even if it lies beside no interior cell.
            if (contains(pos)) return true;
            return pos.getX() >= min.getX() - reach && pos.getX() <= max.getX() + reach
                    && pos.getY() >= min.getY() - reach && pos.getY() <= max.getY() + reach
                    && pos.getZ() >= min.getZ() - reach && pos.getZ() <= max.getZ() + reach;
        }
    }

    private HullScan() {
    }

    /** Floods from {@code start}, looking at no more than {@code maxBlocks} open cells. */
    public static Result scan(BlockPos start, int maxBlocks, LongFunction<Cell> probe) {
        LongOpenHashSet interior = new LongOpenHashSet();
        LongOpenHashSet walls = new LongOpenHashSet();
        // seen holds every cell ever probed, so each position is probed at most once even when
        // several neighbours reach it.
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        long first = start.asLong();
        Cell startCell = probe.apply(first);
        // A hull start yields NO_ROOM with that cell as the only wall, and an unknown start yields
        // UNLOADED. Both have an empty interior and bounds of just the start.
        if (startCell != Cell.OPEN) {
            if (startCell == Cell.HULL) walls.add(first);
            return new Result(startCell == Cell.UNKNOWN ? Seal.UNLOADED : Seal.NO_ROOM, interior, walls, start, start);
        }
        seen.add(first);
        queue.enqueue(first);
        Seal seal = Seal.SEALED;
        int minX = start.getX(), minY = start.getY(), minZ = start.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        while (!queue.isEmpty()) {
            long at = queue.dequeueLong();
            interior.add(at);
            // The cell is added before the check, so the fill stops on the cell after maxBlocks.
            // With maxBlocks 100 the interior holds 101 cells, and the bounds miss the last one.
            if (interior.size() > maxBlocks) {
                seal = Seal.LEAKS;
                break;
            }
            int x = BlockPos.getX(at), y = BlockPos.getY(at), z = BlockPos.getZ(at);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            for (Direction d : Direction.values()) {
                long next = BlockPos.asLong(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
                if (!seen.add(next)) continue;
                Cell cell = probe.apply(next);
                switch (cell) {
                    case OPEN -> queue.enqueue(next);
                    case HULL -> walls.add(next);
                    // Unknown cells are only flagged here; the remaining directions of this cell
                    // are still probed before the break below.
                    case UNKNOWN -> seal = Seal.UNLOADED;
                }
            }
            if (seal != Seal.SEALED) break;
        }
        return new Result(seal, interior, walls, new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }
}
