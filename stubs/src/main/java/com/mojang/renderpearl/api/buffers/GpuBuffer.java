// Stand-in for Mojang's com.mojang.renderpearl.api.buffers.GpuBuffer
package com.mojang.renderpearl.api.buffers;

/** A block of GPU memory; here its bytes are kept in memory. */
public class GpuBuffer implements com.mojang.renderpearl.util.UncheckedAutoCloseable {
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final long size;
    private boolean closed;

    public GpuBuffer(int usage, long size) {
        this.size = size;
    }

    private java.nio.@org.jspecify.annotations.Nullable ByteBuffer data;

    /** A view of {@code length} bytes from {@code offset} of the buffer's memory. */
    synchronized java.nio.ByteBuffer bytes(long offset, long length) {
        if (data == null) data = java.nio.ByteBuffer.allocate((int) size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return data.duplicate().position((int) offset).limit((int) (offset + length)).slice()
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    @Override
    public void close() {
        closed = true;
    }
}
