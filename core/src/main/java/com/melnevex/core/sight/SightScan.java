/*
 * Finds the ore blocks of one family around a point in two passes. sections lists the 16-block
 * sections whose distance passes the reach test, nearest first. scan walks that list and takes
 * each section's ore cells from the SightIndex. It reads sections not yet indexed from the world
 * only while a shared read budget lasts. Blocks within the outline distance are listed one by one,
 * nearest first; farther ones are grouped into coarse haze cells ranked by their closest block.
 * The result also carries the nearest block, how many outlines were cut off, and the counts of
 * sections visited and read.
 */
package com.melnevex.core.sight;

import com.melnevex.core.material.DowsingGogglesScan;
import com.melnevex.core.material.DowsingScan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * Sight's scan: the goggles' nearest-first section walk, reading each section's ore blocks through the
 * level's {@link SightIndex} so later looks reuse what earlier ones found.
 */
final class SightScan {
    /**
     * One shared empty array for sections holding nothing, so empty results allocate nothing.
     */
    private static final char[] NONE = new char[0];

    private SightScan() {
    }

    /** The sections within {@code reach} of the point, nearest first, as {d2, sx, sy, sz}. */
    static long[][] sections(int x, int y, int z, int reach, int minSectionY, int maxSectionY) {
        // Squared distances in long keep reach squared from overflowing and let comparisons skip
        // square roots.
        long r2 = (long) reach * reach;
        List<long[]> order = new ArrayList<>();
        // The shift by 4 floors toward negative infinity, so x = -1 lands in section -1; the y
        // range is also cut to the level's section bounds.
        for (int sx = (x - reach) >> 4; sx <= (x + reach) >> 4; sx++)
            for (int sy = Math.max(minSectionY, (y - reach) >> 4); sy <= Math.min(maxSectionY, (y + reach) >> 4); sy++)
                for (int sz = (z - reach) >> 4; sz <= (z + reach) >> 4; sz++) {
                    // Sections are kept or dropped by DowsingScan.boxDistance2 against reach
                    // squared, and sorted by that same value.
                    long d2 = DowsingScan.boxDistance2(x, y, z, sx, sy, sz);
                    if (d2 <= r2) order.add(new long[] {d2, sx, sy, sz});
                }
        // List.sort is stable, so sections at equal distance keep the loop's x, y, z order.
        order.sort(Comparator.comparingLong(a -> a[0]));
        return order.toArray(new long[0][]);
    }

    /**
     * Finds the {@code family} blocks within {@code reach}: outlines within {@code outline}, haze cells
     * beyond. Sections not in the index are read from {@code world} while {@code build[0]} lasts; each
     * read lowers it.
     */
    static <K> DowsingGogglesScan.Result scan(SightIndex<K> index, K family, DowsingScan.Sections world, long now,
                                             int[] build, long[][] order, int x, int y, int z, int reach,
                                             int outline, int maxOutlines, int maxHaze) {
        long r2 = (long) reach * reach;
        // The outline radius never exceeds the reach: outline 20 with reach 11 uses 11, so no
        // block then falls into the haze band.
        long n2 = (long) Math.min(outline, reach) * Math.min(outline, reach);
        List<long[]> outs = new ArrayList<>();
        // Maps a haze cell's packed key to the smallest squared distance of any block in it.
        Map<Long, Long> haze = new HashMap<>();
        // Tracks the closest haze block, used as the nearest block only when nothing is close
        // enough to outline.
        long bestFar = Long.MAX_VALUE, bestFarPos = 0;
        int visited = 0, read = 0;
        // Walking nearest first spends the read budget on the closest sections not yet indexed.
        for (long[] o : order) {
            int sx = (int) o[1], sy = (int) o[2], sz = (int) o[3];
            visited++;
            long key = SectionPos.asLong(sx, sy, sz);
            // A null entry means this section has nothing stored for this family and must be read.
            SightIndex.Entry entry = index.get(now, key, family);
            if (entry == null) {
                // Unread sections wait for a later look once the shared budget is spent.
                if (build[0] <= 0) continue;
                // build is a one-element array so the decrement is seen by the caller and by any
                // later scan handed the same array.
                build[0]--;
                read++;
                // Freshly read cells are stored so the next look finds them in the index; a
                // section the world returns as null is stored as empty.
                entry = index.put(now, key, family, cells(world.at(sx, sy, sz)));
            }
            int ox = sx << 4, oy = sy << 4, oz = sz << 4;
            for (char c : entry.cells()) {
                // Unpacks a char from cells: low 4 bits are x, the next 4 are z, the rest y;
                // 0x0A53 is local x 3, z 5, y 10.
                int wx = ox + (c & 15), wy = oy + (c >> 8), wz = oz + ((c >> 4) & 15);
                long dx = wx - x, dy = wy - y, dz = wz - z;
                long d2 = dx * dx + dy * dy + dz * dz;
                // Section distances only narrow the search; each block is still tested against the
                // true sphere.
                if (d2 > r2) continue;
                long pos = BlockPos.asLong(wx, wy, wz);
                if (d2 <= n2) {
                    outs.add(new long[] {d2, pos});
                } else {
                    // floorDiv keeps negative coordinates in the right cell, so -1 falls in cell
                    // -1, not 0.
                    long cell = BlockPos.asLong(Math.floorDiv(wx, DowsingGogglesScan.CELL),
                            Math.floorDiv(wy, DowsingGogglesScan.CELL), Math.floorDiv(wz, DowsingGogglesScan.CELL));
                    // merge keeps the smallest distance seen for each cell.
                    haze.merge(cell, d2, Math::min);
                    if (d2 < bestFar) {
                        bestFar = d2;
                        bestFarPos = pos;
                    }
                }
            }
        }
        // Ties on distance break on the packed position, so the order is the same on every look.
        outs.sort(Comparator.comparingLong((long[] a) -> a[0]).thenComparingLong(a -> a[1]));
        List<BlockPos> outlines = new ArrayList<>();
        // Only the first maxOutlines are kept; the rest are reported as a count in the result.
        for (int i = 0; i < outs.size() && i < maxOutlines; i++) outlines.add(BlockPos.of(outs.get(i)[1]));
        List<Map.Entry<Long, Long>> far = new ArrayList<>(haze.entrySet());
        // Haze cells sort nearest first, with the key as tie-break, before up to maxHaze are kept.
        far.sort(Map.Entry.<Long, Long>comparingByValue().thenComparing(Map.Entry.comparingByKey()));
        List<BlockPos> cells = new ArrayList<>();
        for (int i = 0; i < far.size() && i < maxHaze; i++) {
            BlockPos c = BlockPos.of(far.get(i).getKey());
            int s = DowsingGogglesScan.CELL;
            // Cell indices are scaled back to the world position of each cell's minimum corner.
            cells.add(new BlockPos(c.getX() * s, c.getY() * s, c.getZ() * s));
        }
        // Nearest is the closest outlined block, else the closest haze block, else null when
        // nothing matched.
        BlockPos nearest = !outs.isEmpty() ? BlockPos.of(outs.getFirst()[1])
                : bestFar == Long.MAX_VALUE ? null : BlockPos.of(bestFarPos);
        // veins is computed from every haze cell, not only those kept under maxHaze.
        return new DowsingGogglesScan.Result(outlines, outs.size() - outlines.size(), cells,
                DowsingGogglesScan.veins(haze.keySet()), nearest, visited, read);
    }

    /** The matching blocks of a section as packed local positions (y, z, x nibbles); none when it holds none. */
    private static char[] cells(DowsingScan.Section section) {
        // A null section, or one whose mayHold is false, yields no cells without reading any of
        // its blocks.
        if (section == null || !section.mayHold()) return NONE;
        StringBuilder found = new StringBuilder();
        // Loops y, z, x with x innermost, packing each hit as y << 8 | z << 4 | x; all 4096 local
        // positions fit in a char.
        for (int ly = 0; ly < 16; ly++)
            for (int lz = 0; lz < 16; lz++)
                for (int lx = 0; lx < 16; lx++)
                    if (section.holds(lx, ly, lz)) found.append((char) (ly << 8 | lz << 4 | lx));
        // An empty builder yields the shared NONE array instead of a new empty one.
        return found.isEmpty() ? NONE : found.toString().toCharArray();
    }
}
