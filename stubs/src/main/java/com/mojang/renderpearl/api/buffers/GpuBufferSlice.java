// Stand-in for Mojang's com.mojang.renderpearl.api.buffers.GpuBufferSlice
package com.mojang.renderpearl.api.buffers;

/** A range of a GPU buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    /** The slice's bytes opened for reading or writing; closing it hands them back to the buffer. */
    public interface MappedView extends AutoCloseable {
        java.nio.ByteBuffer data();

        @Override
        void close();
    }

    /** Opens the slice's bytes, in the buffer's little-endian order. */
    public MappedView map(boolean read, boolean write) {
        java.nio.ByteBuffer bytes = buffer.bytes(offset, length);
        return new MappedView() {
            @Override
            public java.nio.ByteBuffer data() {
                return bytes;
            }

            @Override
            public void close() {
            }
        };
    }
}
