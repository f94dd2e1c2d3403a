// Stand-in for Mojang's com.mojang.blaze3d.buffers.Std140Builder
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** Writes values into a buffer laid out by the std140 rules: vectors of four start on 16 bytes. */
public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /** A builder writing from the buffer's current position. */
    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private void align(int bytes) {
        int pos = buffer.position();
        int rem = pos % bytes;
        if (rem != 0) buffer.position(pos + bytes - rem);
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16);
        buffer.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }
}
