// Stand-in for Minecraft's net.minecraft.client.renderer.SamplerCache
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

/** The shared samplers, one per address mode and filter. */
public class SamplerCache {
    private record Sampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter,
            FilterMode magFilter) implements GpuSampler {
    }

    public GpuSampler getRepeat(FilterMode filter) {
        return new Sampler(AddressMode.REPEAT, AddressMode.REPEAT, filter, filter);
    }

    public GpuSampler getClampToEdge(FilterMode filter) {
        return new Sampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter);
    }

    /** A clamping sampler; with {@code mipmaps} it also filters between mip levels. */
    public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
        // This stub ignores mipmaps, so the result matches the two-argument form. The game gives a
        // sampler that filters between mip levels.
        return getClampToEdge(filter);
    }
}
