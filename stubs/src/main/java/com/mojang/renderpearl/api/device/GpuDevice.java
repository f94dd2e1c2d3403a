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

    /** What the device can do. */
    public record Limits(int maxTextureSize, int maxAnisotropy) {
        public int maxTextureSizeForFormat(com.mojang.renderpearl.api.GpuFormat format) {
            return maxTextureSize;
        }
    }

    /** The device's name and limits; depth runs from zero to one on it. */
    public record DeviceInfo(String name, Limits limits, boolean isZZeroToOne) {
    }

    private static final DeviceInfo INFO = new DeviceInfo("stand-in", new Limits(16384, 16), true);

    public DeviceInfo getDeviceInfo() {
        return INFO;
    }

    public com.mojang.renderpearl.api.textures.GpuTexture createTexture(Supplier<String> label, int usage,
            com.mojang.renderpearl.api.GpuFormat format, int width, int height, int depth, int mipLevels) {
        return new com.mojang.renderpearl.api.textures.GpuTexture(label.get(), format, width, height, mipLevels);
    }

    public com.mojang.renderpearl.api.textures.GpuTextureView createTextureView(
            com.mojang.renderpearl.api.textures.GpuTexture texture) {
        return new com.mojang.renderpearl.api.textures.GpuTextureView() { };
    }

    public com.mojang.renderpearl.api.commands.CommandEncoder createCommandEncoder() {
        return new com.mojang.renderpearl.api.commands.CommandEncoder();
    }

    public com.mojang.renderpearl.api.textures.GpuSampler createSampler(com.mojang.renderpearl.api.textures.AddressMode u,
            com.mojang.renderpearl.api.textures.AddressMode v, com.mojang.renderpearl.api.textures.FilterMode min,
            com.mojang.renderpearl.api.textures.FilterMode mag, int anisotropy, java.util.OptionalDouble maxLod) {
        return new com.mojang.renderpearl.api.textures.GpuSampler() {
        };
    }
}
