package com.melnevex.core.material;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** The section scan behind the dowsing goggles. Like {@link DowsingScan} it works on
 *  squared distances only, visits sections nearest first and skips any section whose
 *  {@link DowsingScan.Section#mayHold()} is false before reading its blocks.
 *
 *  Hits within the outline radius are kept as individual blocks; hits farther out are
 *  collapsed into {@link #CELL}-block cells, which the caller shows as haze. */
public final class DowsingGogglesScan {
    private DowsingGogglesScan() {}

    /** Edge of a haze cell in blocks. */
    public static final int CELL = 4;

    /** @param outlines the nearest hits inside the outline radius, near to far
     *  @param moreNear hits inside the outline radius dropped past the outline budget
     *  @param haze origins of the far cells nearest the player
     *  @param veins groups of touching far cells
     *  @param nearest nearest hit in either pool; null when nothing was found
     *  @param visited sections looked at, empties included
     *  @param read sections actually read for blocks */
    public record Result(List<BlockPos> outlines, int moreNear, List<BlockPos> haze, int veins,
            @Nullable BlockPos nearest, int visited, int read) {
        public boolean found() {
            return nearest != null;
        }

        /** Every hit inside the outline radius, shown or not. */
        public int near() {
            return outlines.size() + moreNear;
        }
    }

    /** Scans the sphere of {@code range} around the point. Hits within {@code near} (capped at
     *  {@code range}) become outlines, at most {@code maxOutlines} of them, nearest first; the
     *  rest are grouped into {@link #CELL}-block cells, of which the {@code maxHaze} nearest are
     *  returned. At most {@code maxRead} sections are read for blocks. */
    public static Result scan(DowsingScan.Sections world, int x, int y, int z, int range, int near,
            int minSectionY, int maxSectionY, int maxRead, int maxOutlines, int maxHaze) {
        // Squares are taken in long, so a range above 46340 does not overflow int.
        long r2 = (long) range * range;
        // The outline radius is capped at the scan radius, so no outline can lie outside the
        // sphere that was searched.
        long n2 = (long) Math.min(near, range) * Math.min(near, range);
        // An arithmetic shift floors toward negative infinity, so negative block coordinates land
        // in the right section: -1 >> 4 is -1, not 0.
        int sx0 = (x - range) >> 4, sx1 = (x + range) >> 4;
        int sz0 = (z - range) >> 4, sz1 = (z + range) >> 4;
        // Vertical section bounds are clamped to the world's section range, so no section below or
        // above the world is asked for.
        int sy0 = Math.max(minSectionY, (y - range) >> 4);
        int sy1 = Math.min(maxSectionY, (y + range) >> 4);
        List<long[]> order = new ArrayList<>();
        for (int sx = sx0; sx <= sx1; sx++)
            for (int sy = sy0; sy <= sy1; sy++)
                for (int sz = sz0; sz <= sz1; sz++) {
                    long d2 = DowsingScan.boxDistance2(x, y, z, sx, sy, sz);
                    // Sections whose nearest block is already beyond range are dropped before
                    // sorting.
                    if (d2 <= r2) order.add(new long[] { d2, sx, sy, sz });
                }
        order.sort(Comparator.comparingLong(a -> a[0]));

        List<long[]> outs = new ArrayList<>(); // {d2, posLong}
        Map<Long, long[]> haze = new LinkedHashMap<>(); // cellKey -> {min d2}
        long bestD2 = Long.MAX_VALUE, bestPos = 0;
        int visited = 0, read = 0;
        for (long[] o : order) { // sorted by box distance
            int sx = (int) o[1], sy = (int) o[2], sz = (int) o[3];
            DowsingScan.Section section = world.at(sx, sy, sz);
            visited++;
            // A missing section or one that cannot hold a match counts as visited but does not use
            // up the read budget.
            if (section == null || !section.mayHold()) continue;
            // There is no early stop on a found hit, unlike the nearest-only scan, because every
            // hit in range is collected. Only the read budget ends the walk early.
            if (read >= maxRead) break; // read budget spent
            read++;
            int ox = sx << 4, oy = sy << 4, oz = sz << 4;
            for (int ly = 0; ly < 16; ly++) {
                long dy = oy + ly - y;
                for (int lz = 0; lz < 16; lz++) {
                    long dz = oz + lz - z;
                    for (int lx = 0; lx < 16; lx++) {
                        long dx = ox + lx - x;
                        long d2 = dx * dx + dy * dy + dz * dz;
                        // The cheap distance test runs first, so holds is never asked about blocks
                        // outside the sphere.
                        if (d2 > r2 || !section.holds(lx, ly, lz)) continue;
                        int wx = ox + lx, wy = oy + ly, wz = oz + lz;
                        if (d2 <= n2) {
                            outs.add(new long[] { d2, BlockPos.asLong(wx, wy, wz) });
                        } else {
                            // floorDiv keeps negative coordinates in the right cell: block -1 goes
                            // to cell -1, not cell 0.
                            long ck = BlockPos.asLong(Math.floorDiv(wx, CELL), Math.floorDiv(wy, CELL),
                                    Math.floorDiv(wz, CELL));
                            // A new cell starts at Long.MAX_VALUE so the first hit's distance
                            // always replaces it. After that the cell keeps the smallest squared
                            // distance of any of its blocks.
                            haze.computeIfAbsent(ck, k -> new long[] { Long.MAX_VALUE })[0] =
                                    Math.min(haze.get(ck)[0], d2);
                            // bestD2 tracks only far hits. It is the fallback nearest when there
                            // are no outline hits.
                            if (d2 < bestD2) {
                                bestD2 = d2;
                                bestPos = BlockPos.asLong(wx, wy, wz);
                            }
                        }
                    }
                }
            }
        }
        // Ties in distance are broken by packed position, so the same world gives the same order
        // whatever order the sections were read in.
        outs.sort(Comparator.comparingLong((long[] a) -> a[0]).thenComparingLong(a -> a[1]));
        List<BlockPos> nearest = new ArrayList<>(Math.min(outs.size(), maxOutlines));
        for (int i = 0; i < outs.size() && i < maxOutlines; i++) nearest.add(BlockPos.of(outs.get(i)[1]));
        // The nearest far cells, as cell origins in block coordinates.
        List<Map.Entry<Long, long[]>> byDistance = new ArrayList<>(haze.entrySet());
        // Same tie-break on the cell key, so which cells survive the maxHaze cut is deterministic.
        byDistance.sort(Comparator.comparingLong((Map.Entry<Long, long[]> e) -> e.getValue()[0])
                .thenComparingLong(Map.Entry::getKey));
        List<BlockPos> cells = new ArrayList<>(Math.min(byDistance.size(), maxHaze));
        for (int i = 0; i < byDistance.size() && i < maxHaze; i++) {
            BlockPos ck = BlockPos.of(byDistance.get(i).getKey());
            // A cell index times CELL gives the cell's lowest corner; cell (-1, 0, 2) starts at
            // block (-4, 0, 8).
            cells.add(new BlockPos(ck.getX() * CELL, ck.getY() * CELL, ck.getZ() * CELL));
        }
        // An outline hit, when there is one, is always nearer than any far hit, since outline hits
        // lie within the smaller radius.
        BlockPos nearestPos = !outs.isEmpty() ? BlockPos.of(outs.getFirst()[1])
                : bestD2 == Long.MAX_VALUE ? null : BlockPos.of(bestPos);
        // Veins are counted over every far cell found, not only the maxHaze returned, so the count
        // does not depend on the haze budget.
        int veins = veins(haze.keySet());
        // moreNear is the number of outline hits cut off by maxOutlines.
        return new Result(nearest, outs.size() - nearest.size(), cells, veins, nearestPos, visited, read);
    }

    /** Counts groups of cells by breadth-first search; cells touching at a face, edge or
     *  corner belong to the same group. */
    public static int veins(Set<Long> keys) {
        Set<Long> seen = new HashSet<>();
        int groups = 0;
        ArrayDeque<Long> queue = new ArrayDeque<>();
        for (long start : keys) {
            // A start already reached from an earlier group is skipped, so each group is counted
            // once.
            if (!seen.add(start)) continue;
            groups++;
            queue.add(start);
            while (!queue.isEmpty()) {
                BlockPos c = BlockPos.of(queue.poll());
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            // The cell itself is among the 27 offsets, but seen already holds it,
                            // so it is not queued again.
                            long n = BlockPos.asLong(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                            // Only cells in the key set are queued, so the search never leaves the
                            // given cells.
                            if (keys.contains(n) && seen.add(n)) queue.add(n);
                        }
            }
        }
        return groups;
    }
}
