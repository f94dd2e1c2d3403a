// Stand-in for Mojang's com.mojang.renderpearl.api.device.GpuDevice
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** The graphics device. There is no GPU here: buffers are sized records and no pipeline compiles. */
public class GpuDevice {
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(usage, data.remaining());
    }

    public @Nullable CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return null;
    }
}
