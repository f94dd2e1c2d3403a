package com.melnevex.portals.pregen;

/**
 * The walk order for pregeneration: a spiral that grows outward from the centre
 * one ring at a time. Ring {@code k} is the square border of half-width {@code k}
 * around the centre, so before ring {@code k+1} starts, ring {@code k} is whole.
 *
 * <p>A single index therefore marks how far the walk has come, which is all a
 * job needs to save to resume.</p>
 */
public final class Spiral {
    private Spiral() {}

    /** The ring that holds the given spiral index. */
    public static int ring(long index) {
        // Index 0 is the centre itself, ring 0.
        if (index <= 0) return 0;
        // Half-width: smallest k whose cumulative total covers the index. A
        // double sqrt is only a guess here, and two exact comparisons make it
        // right regardless of how its rounding lands.
        int k = (int) Math.ceil((Math.sqrt(index + 1) - 1) / 2);
        while (k > 0 && side(k - 1) > index) k--;
        while (side(k) <= index) k++;
        return k;
    }

    /** Number of indices in rings 0 to {@code k}: the area of the square of
     *  half-width {@code k}, which is also the first index of ring {@code k + 1}. */
    public static long side(int k) {
        long w = 2L * k + 1;
        return w * w;
    }

    public static int dx(long index) { return (int) (offset(index) >> 32); }
    public static int dz(long index) { return (int) offset(index); }

    /**
     * Chunk offset from the centre of the given index, packed into one long:
     * x in the high 32 bits, z in the low 32 bits.
     */
    public static long offset(long index) {
        if (index <= 0) return 0;
        int k = ring(index);
        // Position within ring k, counted from its first index. Example: index 9 is ring 1's...
        // ring 2, p = 0.
        long p = index - side(k - 1);
        // Each ring has four sides of 2k cells, 8k in all, matching side(k) - side(k-1).
        int edge = 2 * k;
        int sideOf = (int) (p / edge);
        int along = (int) (p % edge);
        int x, z;
        switch (sideOf) {
            // Each side starts one cell past the last corner, so each corner is visited once.
            case 0 -> { x = k; z = -k + 1 + along; }
            case 1 -> { x = k - 1 - along; z = k; }
            case 2 -> { x = -k; z = k - 1 - along; }
            default -> { x = -k + 1 + along; z = -k; }
        }
        // z is masked so a negative value does not fill the high x bits with sign bits.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * What a job actually covers: a rectangle around its centre, optionally cut
     * down to a wrap tile's footprint.
     *
     * @param lowX  westernmost chunk, in offsets from the centre (negative side)
     * @param highX easternmost chunk
     */
    public record Area(int lowX, int highX, int lowZ, int highZ) {
        /** A square of {@code radius} chunks around the centre; a negative radius counts as zero. */
        public static Area radius(int radius) {
            int r = Math.max(0, radius);
            return new Area(-r, r, -r, r);
        }

        /**
         * All of a wrap tile around the centre: the footprint split in half
         * around it, and further trimmed to {@code radius} chunks when the
         * radius is not negative.
         */
        public static Area tile(int width, int depth, int radius) {
            // For an even width the extra column goes to the east: width 4 gives -1 to 2.
            int lowX = -((width - 1) / 2), highX = width / 2;
            int lowZ = -((depth - 1) / 2), highZ = depth / 2;
            if (radius >= 0) {
                lowX = Math.max(lowX, -radius);
                highX = Math.min(highX, radius);
                lowZ = Math.max(lowZ, -radius);
                highZ = Math.min(highZ, radius);
            }
            return new Area(lowX, highX, lowZ, highZ);
        }

        /** The smallest spiral ring containing the whole area. */
        public int rings() {
            // The largest distance from the centre along any side sets the ring that reaches it.
            return Math.max(Math.max(-lowX, highX), Math.max(-lowZ, highZ));
        }

        /** The index after the last one of {@link #rings()}: the whole area lies before it. */
        public long end() {
            return side(rings());
        }

        public long count() {
            return (long) (highX - lowX + 1) * (highZ - lowZ + 1);
        }

        public boolean keeps(long index) {
            long o = offset(index);
            int x = (int) (o >> 32), z = (int) o;
            return x >= lowX && x <= highX && z >= lowZ && z <= highZ;
        }

        /**
         * How many indices below {@code index} are inside the area: the chunks
         * a watermark has already counted. Exact and memory-free, for resuming
         * a job that was never finished.
         */
        public long keptBelow(long index) {
            long end = Math.min(index, end());
            long n = 0;
            // Walks every index below the bound, so the cost grows with the area's square.
            for (long i = 0; i < end; i++) if (keeps(i)) n++;
            return n;
        }
    }
}
