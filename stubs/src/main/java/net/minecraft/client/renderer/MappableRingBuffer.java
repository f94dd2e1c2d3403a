// Stand-in for Minecraft's net.minecraft.client.renderer.MappableRingBuffer
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.util.function.Supplier;

/**
 * A few buffers of one size used in turn, so a frame writes one while the GPU may still read the
 * one before.
 */
public class MappableRingBuffer implements AutoCloseable {
    private static final int BUFFER_COUNT = 3;

    private final GpuBuffer[] buffers = new GpuBuffer[BUFFER_COUNT];
    private int current;

    /**
     * This stub ignores the label, while the game names each of its buffers after it.
     */
    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < BUFFER_COUNT; i++) buffers[i] = new GpuBuffer(usage, size);
    }

    /** The buffer to write this frame. */
    public GpuBufferSlice currentBuffer() {
        return buffers[current].slice();
    }

    /** Moves on to the next buffer. */
    public void rotate() {
        current = (current + 1) % BUFFER_COUNT;
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) buffer.close();
    }
}
