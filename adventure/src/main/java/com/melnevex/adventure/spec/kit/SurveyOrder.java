package com.melnevex.adventure.spec.kit;

import java.util.Arrays;
import java.util.Comparator;

/** Pure orderings for the survey kits, free of any server, world or registry. */
public final class SurveyOrder {
    private SurveyOrder() {}

    /** The chunk columns covering a square of {@code radius} around block {@code (x, z)},
     *  nearest chunk first, ties by (cx, cz). */
    public static int[][] columns(int x, int z, int radius) {
        // floorDiv rounds toward negative infinity, so block -1 falls in chunk -1, not chunk 0.
        int minCx = Math.floorDiv(x - radius, 16);
        int maxCx = Math.floorDiv(x + radius, 16);
        int minCz = Math.floorDiv(z - radius, 16);
        int maxCz = Math.floorDiv(z + radius, 16);
        // Always at least one column, since min never exceeds max for a non-negative radius.
        int[][] out = new int[(maxCx - minCx + 1) * (maxCz - minCz + 1)][];
        int i = 0;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                out[i++] = new int[] {cx, cz};
            }
        }
        // Ties in distance break by cx then cz, so the order is fully determined.
        Arrays.sort(out, Comparator
                .<int[]>comparingLong(c -> columnDistSqr(x, z, c[0], c[1]))
                .thenComparingInt(c -> c[0])
                .thenComparingInt(c -> c[1]));
        return out;
    }

    /** Squared distance from block {@code (x, z)} to chunk {@code (cx, cz)} — the gap to
     *  the chunk's rect, zero inside it. */
    public static long columnDistSqr(int x, int z, int cx, int cz) {
        // Chunk start is cx × 16; for example cx = 2 starts at block 32 and spans 32 to 47.
        long dx = gap(x, cx << 4);
        long dz = gap(z, cz << 4);
        return dx * dx + dz * dz;
    }

    /** Section indices from the band {@code sy} belongs to outward, ties low-first. */
    public static int[] sections(int sy, int minSy, int maxSy) {
        // An empty range gives an empty array rather than a negative array size.
        if (maxSy < minSy) {
            return new int[0];
        }
        Integer[] all = new Integer[maxSy - minSy + 1];
        for (int i = 0; i < all.length; i++) {
            all[i] = minSy + i;
        }
        // For sy = 5 over 3..7 the order is 5, 4, 6, 3, 7: equal distances put the lower index
        // first.
        Arrays.sort(all, Comparator
                .<Integer>comparingInt(s -> Math.abs(s - sy))
                .thenComparingInt(s -> s));
        int[] out = new int[all.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = all[i];
        }
        return out;
    }

    /** Squared distance between two point positions. */
    public static long distSqr(int ax, int ay, int az, int bx, int by, int bz) {
        // Widening to long before multiplying keeps large coordinate gaps from overflowing int.
        long dx = ax - bx;
        long dy = ay - by;
        long dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The indices of up to {@code most} points nearest {@code (x, y, z)}, nearest first,
     *  ties by list order. */
    public static int[] nearest(int[][] blocks, int x, int y, int z, int most) {
        Integer[] idx = new Integer[blocks.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        // Arrays.sort on objects is stable, so equal distances keep list order.
        Arrays.sort(idx, Comparator
                .comparingLong((Integer i) -> distSqr(blocks[i][0], blocks[i][1], blocks[i][2], x, y, z)));
        // A negative limit yields nothing, and a limit past the list size yields every index.
        int n = Math.max(0, Math.min(most, idx.length));
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = idx[i];
        }
        return out;
    }

    /**
     * Distance from v to the 16-block span start..start+15 along one axis, zero when inside.
     */
    private static long gap(int v, int start) {
        if (v < start) {
            return start - v;
        }
        if (v > start + 15) {
            return v - (start + 15);
        }
        return 0L;
    }
}
