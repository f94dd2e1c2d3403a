// Stand-in for Mojang's com.mojang.renderpearl.api.buffers.GpuBufferSlice
package com.mojang.renderpearl.api.buffers;

/** A range of a GPU buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
