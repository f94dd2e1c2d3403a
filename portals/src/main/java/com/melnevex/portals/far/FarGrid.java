package com.melnevex.portals.far;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The far-terrain grid of one planet dimension: every cell's surface and the few fields the renderer needs, sampled
 * coarsely over the whole world and shipped as one deflated blob.
 *
 * <p>It wraps at the planet's own sizes, like the world, so any cell index is answerable.
 *
 * <p>Fields: {@code width} and {@code height} are the grid's cells along x and z, {@code cell} the side of one cell
 * in blocks, {@code blocksX} and {@code blocksZ} the planet's own extents, which the cells wrap with. {@code ground}
 * is the surface of each cell, indexed {@code z * width + x}, {@code depth} the water over that surface in blocks,
 * {@code biome} a biome ordinal, {@code floor} the ordinal of a tall column's floor or {@link #NO_FLOOR}, and
 * {@code flags} holds {@link #SNOW} or {@link #ROCK}.
 */
public final class FarGrid {
    /** The version of the grid's layout. */
    public static final int FORMAT = 1;

    /** The surface wears snow. */
    public static final int SNOW = 1;

    /** Bare stone shows. */
    public static final int ROCK = 2;

    /** {@code floor} for a column with no tall ground under its surface. */
    public static final int NO_FLOOR = 255;

    /** The most cells a grid is sampled at along one side. */
    public static final int MAX_CELLS = 512;

    /**
     * The planes inside {@link #pack}: the row-wise delta-coded ground as a high-byte and a low-byte plane, the
     * delta-coded depth likewise, then biome, floor and flags.
     */
    private static final int PLANES = 7;

    public final int width;
    public final int height;
    public final int cell;
    public final int blocksX;
    public final int blocksZ;
    public final short[] ground;
    public final short[] depth;
    public final byte[] biome;
    public final byte[] floor;
    public final byte[] flags;

    public FarGrid(int width, int height, int cell, int blocksX, int blocksZ, short[] ground, short[] depth, byte[] biome, byte[] floor, byte[] flags) {
        int cells = width * height;
        // Every array must hold exactly width x height entries, so pack and unpack can treat each
        // as one plane of that size.
        boolean full = width >= 1 && height >= 1 && cell >= 1 && ground.length == cells && depth.length == cells
                && biome.length == cells && floor.length == cells && flags.length == cells;
        if (!full) {
            throw new IllegalArgumentException("a far-terrain grid needs a ground, depth, biome, floor and flags for each of its " + width + "x" + height + " cells");
        }
        this.width = width;
        this.height = height;
        this.cell = cell;
        this.blocksX = blocksX;
        this.blocksZ = blocksZ;
        this.ground = ground;
        this.depth = depth;
        this.biome = biome;
        this.floor = floor;
        this.flags = flags;
    }

    /**
     * The cell side a planet {@code chunksX} x {@code chunksZ} chunks across grids at: the smallest multiple of 16 that
     * keeps the grid within {@link #MAX_CELLS} a side. It only ever rounds up, so every point of the world is covered.
     */
    public static int cellBlocks(int chunksX, int chunksZ) {
        int chunks = Math.max(chunksX, chunksZ);
        // Ceiling division: 600 chunks gives 16 * 2 = 32-block cells, and 512 chunks or fewer
        // keeps 16.
        return 16 * Math.max(1, (chunks + MAX_CELLS - 1) / MAX_CELLS);
    }

    /** The index of the cell {@code i} along x and {@code j} along z, wrapping. */
    public int index(int i, int j) {
        return Math.floorMod(j, height) * width + Math.floorMod(i, width);
    }

    /** The cell a block is in. */
    public int indexAtBlock(double x, double z) {
        // floorMod on a long keeps negative coordinates inside the planet before dividing, so x =
        // -1 lands in the last cell rather than a negative one.
        int i = (int) Math.floor((double) Math.floorMod((long) Math.floor(x), (long) blocksX) / cell);
        int j = (int) Math.floor((double) Math.floorMod((long) Math.floor(z), (long) blocksZ) / cell);
        return index(i, j);
    }

    /** The y just above a cell's surface, or above its water when it floods. */
    public int surfaceTop(int cell) {
        // A dry cell has depth 0, giving ground + 1; a cell with ground 40 under 22 blocks of
        // water gives 63.
        return ground[cell] + 1 + depth[cell];
    }

    /** The grid as one deflated blob, for {@link FarTerrainPayloads.Grid}. */
    public byte[] pack() {
        int cells = width * height;
        // Seven planes one after another, each cells bytes long, rather than interleaved per cell,
        // so like bytes sit together for the deflater.
        byte[] raw = new byte[cells * PLANES];
        for (int j = 0; j < height; j++) {
            // Each row's delta starts again from 0, so a row decodes without the one before it.
            int previousGround = 0;
            int previousDepth = 0;
            for (int i = 0; i < width; i++) {
                int index = j * width + i;
                // A short minus a short fits in an int, and only its low 16 bits are kept; unpack
                // adds them back modulo 2^16, which returns the exact short.
                int dg = ground[index] - previousGround;
                int dd = depth[index] - previousDepth;
                previousGround = ground[index];
                previousDepth = depth[index];
                raw[index] = (byte) (dg >> 8);
                raw[cells + index] = (byte) dg;
                raw[2 * cells + index] = (byte) (dd >> 8);
                raw[3 * cells + index] = (byte) dd;
            }
        }
        System.arraycopy(biome, 0, raw, 4 * cells, cells);
        System.arraycopy(floor, 0, raw, 5 * cells, cells);
        System.arraycopy(flags, 0, raw, 6 * cells, cells);

        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(raw);
            deflater.finish();

            ByteArrayOutputStream out = new ByteArrayOutputStream(cells);
            // deflate reports how many bytes it filled, so the loop runs until the whole
            // compressed stream has been written out.
            byte[] chunk = new byte[64 * 1024];
            while (!deflater.finished()) {
                out.write(chunk, 0, deflater.deflate(chunk));
            }
            return out.toByteArray();
        } finally {
            // end frees the native zlib memory, which garbage collection would otherwise release
            // only late.
            deflater.end();
        }
    }

    /** A grid from {@link #pack}'s output. Rejects a {@code width} and {@code height} out of range. */
    public static FarGrid unpack(int width, int height, int cell, int blocksX, int blocksZ, byte[] packed) throws DataFormatException {
        // The bound is checked in long before cells * PLANES is computed in int; 1048576 cells
        // makes 7 MiB of raw planes.
        if (width < 1 || height < 1 || (long) width * height > 1048576L) {
            throw new IllegalArgumentException("no far-terrain grid is " + width + "x" + height);
        }
        int cells = width * height;
        byte[] raw = inflate(packed, cells * PLANES);

        short[] ground = new short[cells];
        short[] depth = new short[cells];
        for (int j = 0; j < height; j++) {
            int g = 0;
            int d = 0;
            for (int i = 0; i < width; i++) {
                int index = j * width + i;
                // Casting to short sign-extends the delta again before it is added to the running
                // total.
                g += (short) ((raw[index] << 8) | (raw[cells + index] & 0xFF));
                d += (short) ((raw[2 * cells + index] << 8) | (raw[3 * cells + index] & 0xFF));
                ground[index] = (short) g;
                depth[index] = (short) d;
            }
        }
        byte[] biome = new byte[cells];
        byte[] floor = new byte[cells];
        byte[] flags = new byte[cells];
        System.arraycopy(raw, 4 * cells, biome, 0, cells);
        System.arraycopy(raw, 5 * cells, floor, 0, cells);
        System.arraycopy(raw, 6 * cells, flags, 0, cells);
        return new FarGrid(width, height, cell, blocksX, blocksZ, ground, depth, biome, floor, flags);
    }

    private static byte[] inflate(byte[] packed, int size) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            byte[] raw = new byte[size];
            int filled = 0;
            while (filled < size && !inflater.finished()) {
                int read = inflater.inflate(raw, filled, size - filled);
                // With nothing read and no input left, or a dictionary needed, the stream has
                // ended short, and looping again would spin forever.
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                filled += read;
            }
            // A blob that inflates to fewer bytes than width x height x PLANES is refused; reading
            // stops at size, so bytes past it are ignored.
            if (filled != size) {
                throw new DataFormatException("the far-terrain grid was " + filled + " bytes, not " + size);
            }
            return raw;
        } finally {
            inflater.end();
        }
    }
}
