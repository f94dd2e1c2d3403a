// Stand-in for Mojang's com.mojang.blaze3d.vertex.ByteBufferBuilder
package com.mojang.blaze3d.vertex;

/** Growable memory that vertices are written into; its capacity is tracked, nothing is kept. */
public class ByteBufferBuilder implements AutoCloseable {
    private long capacity;
    private boolean closed;

    public ByteBufferBuilder(int initialCapacity) {
        this.capacity = initialCapacity;
    }

    /** Makes room for {@code bytes} more. */
    void reserve(long used, int bytes) {
        if (used + bytes > capacity) capacity = Math.max(capacity * 2, used + bytes);
    }

    @Override
    public void close() {
        closed = true;
    }

    /** A builder that holds exactly {@code bytes} and does not grow. */
    public static ByteBufferBuilder exactlySized(int bytes) {
        // Still grows past bytes in reserve; the real exact-size builder cannot exceed it.
        return new ByteBufferBuilder(bytes);
    }
}
