// Stand-in for Mojang's com.mojang.renderpearl.api.buffers.GpuBuffer
package com.mojang.renderpearl.api.buffers;

/** A block of GPU memory; here its bytes are kept in memory. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final int usage;
    private final long size;
    private boolean closed;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.size = size;
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
