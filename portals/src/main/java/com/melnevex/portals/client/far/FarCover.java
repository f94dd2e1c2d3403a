package com.melnevex.portals.client.far;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Which far-terrain chunk columns have been opened, as a bitmap over a square of columns
 * that can be written out as a std140 uniform block.
 */
public final class FarCover {

    /** Column radius of the bitmap: the widest range the uniform buffer can carry. */
    public static final int MAX_RADIUS = 48;

    /** Columns along one axis at that radius. */
    public static final int MAX_SIDE = 2 * MAX_RADIUS + 1;

    private static final int WORD_BITS = Integer.SIZE;
    /** Bits per std140 vector of four words. */
    private static final int VEC_BITS = 4 * WORD_BITS;

    /** Number of 128-bit vectors the bitmap takes up. */
    public static final int WORDS = (MAX_SIDE * MAX_SIDE + VEC_BITS - 1) / VEC_BITS;

    /** Bytes of its uniform block: two header vectors, then the bit vectors. */
    public static final int UBO_SIZE = (2 + WORDS) * (VEC_BITS / Byte.SIZE);

    /** Bit for column (x, z) at index z * side + x. */
    private final int[] bits = new int[WORDS * (VEC_BITS / WORD_BITS)];
    /** Chunk coordinate of column (0, 0), and the side of the box, in chunks. */
    private int minX, minZ, side;

    /**
     * Clears everything and re-bases the bitmap on a fresh square of chunk columns
     * around the centre.
     */
    public void reset(int centreX, int centreZ, int radius) {
        // The clamp keeps side * side within the bits array; radius 48 gives side 97.
        radius = Math.clamp(radius, 0, MAX_RADIUS);
        minX = centreX - radius;
        minZ = centreZ - radius;
        // The bit layout depends on side, so bits from a previous reset are only meaningful with
        // the side they were set under; the fill below clears them.
        side = 2 * radius + 1;
        Arrays.fill(bits, 0);
    }

    /** The left edge of the box, in chunks. */
    public int minX() {
        return minX;
    }

    /** The top edge of the box, in chunks. */
    public int minZ() {
        return minZ;
    }

    /** The side of the box the last {@link #reset} handed out, in chunks. */
    public int side() {
        return side;
    }

    /** Marks chunk column (x, z) as opened (ignored when outside the bitmap). */
    public void set(int x, int z) {
        int i = x - minX;
        int j = z - minZ;
        if (i < 0 || j < 0 || i >= side || j >= side) return;
        int bit = j * side + i;
        bits[bit / WORD_BITS] |= 1 << (bit % WORD_BITS);
    }

    /**
     * @return true if the column was opened. Outside the bitmap is <em>not</em> covered.
     */
    public boolean covered(int x, int z) {
        int i = x - minX;
        int j = z - minZ;
        if (i < 0 || j < 0 || i >= side || j >= side) return false;
        int bit = j * side + i;
        return (bits[bit / WORD_BITS] >>> (bit % WORD_BITS) & 1) != 0;
    }

    /**
     * Whether chunk column (x, z) lies within {@code radius} columns of the centre column,
     * measured with one column of slack on each axis.
     */
    public static boolean inView(int centreX, int centreZ, int radius, int x, int z) {
        // One column of slack means neighbours of the centre and the columns just past them count
        // as at distance zero.
        long dx = Math.max(0, Math.abs(x - centreX) - 1);
        long dz = Math.max(0, Math.abs(z - centreZ) - 1);
        return dx * dx + dz * dz < (long) radius * radius;
    }

    /**
     * The block heights from the bottom of the section {@code reach} below the camera's
     * to the top of the section {@code reach} above it.
     */
    public static int[] span(int cameraSectionY, int reach) {
        // Camera section 4 with reach 1 gives block heights 48 up to 96.
        return new int[] {(cameraSectionY - reach) * 16, (cameraSectionY + reach + 1) * 16};
    }

    /**
     * Writes the bitmap as a std140 block: the camera-relative corner of the box and its
     * side in chunks, the camera-relative span bounds, then the bits four words a vector.
     */
    public void write(ByteBuffer buffer, double cameraX, double cameraY, double cameraZ, int spanLow, int spanHigh) {
        var out = Std140Builder.intoBuffer(buffer);
        // The side travels as a float, and hides reads it back by truncating.
        out.putVec4((float) (minX * 16.0 - cameraX), (float) (minZ * 16.0 - cameraZ), side, 0);
        out.putVec4((float) (spanLow - cameraY), (float) (spanHigh - cameraY), 0, 0);
        // Four consecutive ints make one ivec4, matching std140's 16-byte array stride.
        for (int w = 0; w < WORDS; w++) out.putIVec4(bits[4 * w], bits[4 * w + 1], bits[4 * w + 2], bits[4 * w + 3]);
    }

    /**
     * Reads a block written by {@link #write} and tells whether the camera-relative point
     * lies within the span and in an opened column.
     */
    public static boolean hides(ByteBuffer ubo, float x, float y, float z) {
        float originX = ubo.getFloat(0);
        float originZ = ubo.getFloat(4);
        float low = ubo.getFloat(16);
        float high = ubo.getFloat(20);
        // Byte offset 8 is the third component of the first header vector, where write put the
        // side.
        int side = (int) ubo.getFloat(8);
        if (y < low) return false;
        if (y > high) return false;
        int cx = (int) Math.floor((x - originX) / 16.0f);
        int cz = (int) Math.floor((z - originZ) / 16.0f);
        if (cx < 0 || cz < 0 || cx >= side || cz >= side) return false;
        int bit = cz * side + cx;
        // Header is two 16-byte vectors; each bit vector is 16 bytes of four words.
        int word = ubo.getInt(32 + (bit >> 7) * 16 + (bit >> 5 & 3) * 4);
        return (word >> (bit % WORD_BITS) & 1) != 0;
    }
}
