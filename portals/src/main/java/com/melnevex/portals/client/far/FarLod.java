package com.melnevex.portals.client.far;

import java.util.Arrays;

/**
 * The clipmap's level set: the step and extent of each ring, in finest cells, and which
 * level draws which cell.
 *
 * <p>Every level's extent is a whole number of its own steps, and each level doubles the
 * step of the one inside it.
 *
 * <p>Cells are addressed by their corner.
 */
public final class FarLod {

    /** Grid, in finest cells, that centres snap to; also the margin added to the reach. */
    public static final int SNAP = 16;

    /** Distances, in blocks, that each finer level is meant to reach; finest first. */
    static final int[] RING_BLOCKS = {48 * 16, 112 * 16};

    public final int cell;
    /** The circle's radius, in blocks. */
    public final int radius;
    /** The radius in cells, rounded up, plus the snap margin. */
    public final int reach;
    /** Whether the rings start at the finest step; coarse rings start one step up. */
    public final boolean finest;

    private final int[] step;
    private final int[] extent;

    private FarLod(int cell, int radius, boolean finest, int[] step, int[] extent) {
        this.cell = cell;
        this.radius = radius;
        this.finest = finest;
        // With cell 4 and radius 1000, reach is 250 + 16 = 266 cells.
        this.reach = ceilDiv(radius, cell) + SNAP;
        this.step = step;
        this.extent = extent;
    }

    public static FarLod of(int cell, int radius) {
        return of(cell, radius, true);
    }

    /** The rings for a radius; without {@code finest} the innermost, finest ring is left out. */
    public static FarLod of(int cell, int radius, boolean finest) {
        if (cell < 1 || radius < cell)
            throw new IllegalArgumentException("far terrain needs cells of at least a block and a radius of a cell");
        int reach = ceilDiv(radius, cell) + SNAP;
        int[] steps = new int[RING_BLOCKS.length + 1];
        int[] extents = new int[RING_BLOCKS.length + 1];
        int levels = 0;
        int previous = 0;
        for (int level = finest ? 0 : 1; level <= RING_BLOCKS.length; level++) {
            int s = 1 << level;
            // The last level has no ring distance, so it always ends at the reach.
            int wanted = level < RING_BLOCKS.length ? ceilDiv(RING_BLOCKS[level], cell) + SNAP : Integer.MAX_VALUE;
            boolean last = wanted >= reach || level == RING_BLOCKS.length;
            // Inner extents are rounded to twice their step, so the next, coarser level starts on
            // its own grid; the previous + s and previous + 2 * s terms force each ring to reach
            // past the one inside it.
            int e = last
                    ? roundUp(Math.max(reach, previous + s), s)
                    : roundUp(Math.max(wanted, previous + 2 * s), 2 * s);
            steps[levels] = s;
            extents[levels] = e;
            levels++;
            previous = e;
            // Levels stop as soon as one reaches the reach, so a small radius yields fewer levels
            // than RING_BLOCKS allows.
            if (last) break;
        }
        return new FarLod(cell, radius, finest, Arrays.copyOf(steps, levels), Arrays.copyOf(extents, levels));
    }

    public int levels() {
        return step.length;
    }

    public int step(int level) {
        return step[level];
    }

    public int extent(int level) {
        return extent[level];
    }

    /** Block coordinate of cell index {@code index} on the finest grid (cells are sampled at their centre). */
    public double blockOf(int index) {
        return index * (double) cell + cell / 2.0;
    }

    /** Snaps a block coordinate to the nearest cell index on the {@link #SNAP} grid. */
    public int centre(double block) {
        double index = (block - cell / 2.0) / cell;
        // Rounding the index over SNAP gives the nearest multiple of 16; an index of 23.9 becomes
        // 16 and one of 24.1 becomes 32.
        return (int) Math.floor(index / SNAP + 0.5) * SNAP;
    }

    /**
     * Whether the point (x, z) has moved more than {@link #SNAP} cells from the centre on
     * either axis, with each axis wrapped by its tile size.
     */
    public boolean stale(int centreX, int centreZ, double x, double z, int tileX, int tileZ) {
        return stale(centreX, centreZ, x, z, tileX, tileZ, SNAP * (double) cell);
    }

    /** As {@link #stale(int, int, double, double, int, int)}, with the allowed drift given in blocks. */
    public boolean stale(int centreX, int centreZ, double x, double z, int tileX, int tileZ, double drift) {
        double limit = drift;
        // Wrapping lets a point on a tiled world count as near a centre across the seam.
        return Math.abs(FarLod.wrap(x - blockOf(centreX), tileX)) > limit
                || Math.abs(FarLod.wrap(z - blockOf(centreZ), tileZ)) > limit;
    }

    /** Rings are equal when built for the same cell, radius and finest flag. */
    @Override
    public boolean equals(Object o) {
        return o instanceof FarLod other && other.cell == cell && other.radius == radius && other.finest == finest;
    }

    @Override
    public int hashCode() {
        return (cell * 31 + radius) * 2 + (finest ? 1 : 0);
    }

    /** {@code d} folded into the period centred on zero. */
    public static double wrap(double d, int period) {
        // With period 100, d = 70 folds to -30 and d = 50 folds to -50.
        return d - period * Math.floor(d / period + 0.5);
    }

    /**
     * Whether the level draws the cell with corner (originX, originZ): inside its extent,
     * not inside the next finer level's, and for the outermost level within the reach.
     */
    public boolean draws(int level, int originX, int originZ) {
        int s = step[level];
        int e = extent[level];
        if (originX < -e || originZ < -e || originX + s > e || originZ + s > e) return false;
        if (level > 0) {
            int inner = extent[level - 1];
            // A cell lying fully inside the finer level's extent is left to that level, so the
            // rings do not overlap.
            if (originX >= -inner && originZ >= -inner && originX + s <= inner && originZ + s <= inner) return false;
        }
        if (level < step.length - 1) return true;
        // Outermost level: distance from the origin to the cell's nearest point.
        long dx = originX > 0 ? originX : originX + s < 0 ? -(originX + s) : 0;
        long dz = originZ > 0 ? originZ : originZ + s < 0 ? -(originZ + s) : 0;
        return dx * dx + dz * dz <= (long) reach * reach;
    }

    /** The level that draws cell index ({@code a}, {@code b}), or -1 when nothing does. */
    public int levelAt(int a, int b) {
        for (int level = 0; level < step.length; level++) {
            int s = step[level];
            // The index is floored onto the level's step so the cell is tested by its corner,
            // including negative indices.
            if (draws(level, Math.floorDiv(a, s) * s, Math.floorDiv(b, s) * s)) return level;
        }
        return -1;
    }

    static int ceilDiv(int a, int b) {
        // Rounds toward positive infinity even for negative a, e.g. ceilDiv(-5, 4) is -1.
        return -Math.floorDiv(-a, b);
    }

    private static int roundUp(int value, int multiple) {
        return ceilDiv(value, multiple) * multiple;
    }
}
