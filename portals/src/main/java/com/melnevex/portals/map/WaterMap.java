/*
 * Holds a row-major grid of fixed 16-byte cells describing water at evenly spaced world positions,
 * and converts it to and from a Deflater-compressed transport form. Producers fill a byte array
 * through the static put and then wrap it in the constructor, which keeps its own clone. Readers
 * map world coordinates to a cell with at, which wraps around the world's block extent, and decode
 * that cell with sample. unpack checks dimensions and the compressed size before inflating, and
 * accepts only a stream that fills the grid exactly.
 */
package com.melnevex.portals.map;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Shared pure-data water grid of 16-byte cells, either a live sweep or a static atlas. */
public final class WaterMap {
    /**
     * MAX_PACKED limits compressed input to 5 MiB, and it is checked before any inflation starts.
     */
    public static final int MAX_SIDE = 512, LIVE_SIDE = 128, BYTES = 16, MAX_PACKED = 5 * 1024 * 1024;
    public static final int DRY = 0, RIVER = 1, LAKE = 2, OCEAN = 3;

    /**
     * The nine-argument constructor below sets observed to true. floodplain needs the flood level
     * to be more than one block above the ground, outside the ocean.
     */
    public record Sample(int kind, double surface, int ground, int floodLevel, double currentX, double currentZ,
                         double waveHeight, double floodDepth, boolean tsunami, boolean observed) {
        public Sample(int kind, double surface, int ground, int floodLevel, double currentX, double currentZ,
                      double waveHeight, double floodDepth, boolean tsunami) {
            this(kind, surface, ground, floodLevel, currentX, currentZ, waveHeight, floodDepth, tsunami, true);
        }
        public boolean wet() { return kind != DRY || floodDepth > 0; }
        public boolean floodplain() { return floodLevel > ground + 1 && kind != OCEAN; }
    }

    public final int width, height, blocksX, blocksZ;
    public final long tick;
    public final boolean live;
    private final byte[] raw;

    public WaterMap(int width, int height, int blocksX, int blocksZ, long tick, boolean live, byte[] raw) {
        validate(width, height, blocksX, blocksZ, live);
        // validate runs first, so the product stays below 512*512*16 = 4,194,304 and cannot
        // overflow; a 128x128 grid needs exactly 262,144 bytes.
        if (raw.length != width * height * BYTES) throw new IllegalArgumentException("invalid water grid length");
        this.width = width; this.height = height; this.blocksX = blocksX; this.blocksZ = blocksZ;
        this.tick = tick; this.live = live; this.raw = raw.clone();
    }

    public static void validate(int w, int h, int bx, int bz, boolean live) {
        int max = live ? LIVE_SIDE : MAX_SIDE;
        if (w < 1 || h < 1 || w > max || h > max || bx < 1 || bz < 1 || bx > 16384 || bz > 16384)
            throw new IllegalArgumentException("invalid water grid dimensions");
    }

    public Sample at(double x, double z) {
        // floorMod on longs wraps negative or out-of-range coordinates. For example, with blocksX
        // 1024 and width 128, x = -1 gives 1023, and 1023*128/1024 gives cell 127.
        int i = (int) (Math.floorMod((long) Math.floor(x), (long) blocksX) * width / blocksX);
        int j = (int) (Math.floorMod((long) Math.floor(z), (long) blocksZ) * height / blocksZ);
        return sample(i, j);
    }

    public Sample sample(int i, int j) {
        int offset = (Math.floorMod(j, height) * width + Math.floorMod(i, width)) * BYTES;
        // Cell layout: byte 0 is the kind, bytes 1 to 14 are seven big-endian shorts, and byte 15
        // is the flags.
        ByteBuffer b = ByteBuffer.wrap(raw, offset, BYTES);
        int kind = b.get() & 255;
        // Fixed-point scales are quarter blocks for the surface, 1/4096 for the current and 1/256
        // for the wave. Flood depth is read unsigned, so it reaches at most 65535/256, about 256
        // blocks.
        double surface = b.getShort() / 4.0;
        int ground = b.getShort(), floodLevel = b.getShort();
        double cx = b.getShort() / 4096.0, cz = b.getShort() / 4096.0;
        double wave = b.getShort() / 256.0, flood = (b.getShort() & 65535) / 256.0;
        int flags = b.get() & 255;
        return new Sample(kind, surface, ground, floodLevel, cx, cz, wave, flood, (flags & 1) != 0, (flags & 2) != 0);
    }

    public static void put(byte[] raw, int k, Sample s) {
        ByteBuffer b = ByteBuffer.wrap(raw, k * BYTES, BYTES);
        // The caller must size raw to hold cell k. A kind outside 0..3 is clamped rather than
        // rejected.
        b.put((byte) Math.clamp(s.kind, 0, 3));
        b.putShort(signed(s.surface * 4)); b.putShort(signed(s.ground)); b.putShort(signed(s.floodLevel));
        b.putShort(signed(s.currentX * 4096)); b.putShort(signed(s.currentZ * 4096));
        b.putShort(signed(s.waveHeight * 256)); b.putShort(unsigned(s.floodDepth * 256));
        b.put((byte) ((s.tsunami ? 1 : 0) | (s.observed ? 2 : 0)));
    }

    /**
     * Non-finite values become 0, and out-of-range values saturate instead of wrapping. For
     * example, a surface of 9000 scales to 36000, is stored as 32767 and reads back as 8191.75.
     */
    private static short signed(double v) { return (short) Math.clamp(Math.round(Double.isFinite(v) ? v : 0), -32768, 32767); }
    private static short unsigned(double v) { return (short) Math.clamp(Math.round(Double.isFinite(v) ? v : 0), 0, 65535); }

    public byte[] pack() {
        Deflater z = new Deflater();
        try {
            z.setInput(raw); z.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            while (!z.finished()) out.write(block, 0, z.deflate(block));
            return out.toByteArray();
        } finally { z.end(); }
    }

    public static WaterMap unpack(WorldMapPayloads.Water water) throws DataFormatException {
        validate(water.width(), water.height(), water.blocksX(), water.blocksZ(), water.live());
        if (water.packed().length > MAX_PACKED) throw new IllegalArgumentException("water payload too large");
        byte[] raw = new byte[water.width() * water.height() * BYTES];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(water.packed());
            int read = 0;
            // A zero-byte inflate means more input or a dictionary is needed, and leaving the loop
            // on it prevents an endless loop on a truncated stream.
            while (read < raw.length && !inflater.finished()) {
                int n = inflater.inflate(raw, read, raw.length - read);
                if (n == 0) break;
                read += n;
            }
            // Probing for one more byte, and requiring a finished stream with no input left over,
            // rejects data that is too long, too short or followed by trailing bytes.
            byte[] extra = new byte[1];
            int overflow = inflater.inflate(extra);
            if (read != raw.length || overflow != 0 || !inflater.finished() || inflater.getRemaining() != 0)
                throw new DataFormatException("invalid water grid compression");
            return new WaterMap(water.width(), water.height(), water.blocksX(), water.blocksZ(),
                    water.tick(), water.live(), raw);
        } finally { inflater.end(); }
    }
}
