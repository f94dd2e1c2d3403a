package com.melnevex.portals.client.space.globe;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.MappableRingBuffer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns the GPU side of the globe: the shell mesh, the albedo and relief
 * textures with their sampler, and the planet UBO.
 *
 * <p>The planet is drawn with one of two pipelines, depth-tested or flat, and
 * the atmosphere shell is drawn after it with the same mesh when it shows.
 */
public final class GlobeRenderer {
    /**
     * How many frames a dropped resource is kept before it is closed, so the GPU
     * is done reading it.
     */
    private static final int RETIRE_FRAMES = 3;

    private static final int ANISOTROPY = 8;

    private record Retired(UncheckedAutoCloseable resource, long frame) {
    }

    private final List<Retired> retired = new ArrayList<>();

    private @Nullable GpuBuffer vertices;
    private @Nullable GpuBuffer indices;
    private int indexCount;

    private @Nullable GpuTexture albedo;
    private @Nullable GpuTexture relief;
    private @Nullable GpuTextureView albedoView;
    private @Nullable GpuTextureView reliefView;
    private @Nullable GpuSampler sampler;

    private @Nullable MappableRingBuffer ubo;
    final GlobeUniforms uniforms = new GlobeUniforms();

    /**
     * The georeference the upload carried.
     */
    private float lowest;
    private float span;
    private float highest;
    private int cellBlocks;

    /**
     * Whether textures have been uploaded; without them there is no planet to
     * draw.
     */
    private boolean textured;

    /**
     * Was a globe prepared for the current frame? Reset each frame by
     * {@link #beginFrame()} and raised by {@link #prepare}.
     */
    private boolean drawThisFrame;

    private boolean depthTested;

    /**
     * Does the atmosphere shell show this frame? False once the eye is inside
     * the shell or the air is turned off.
     */
    private boolean drawAir;

    private long frame;

    /**
     * Starts a frame: advances the frame counter, clears the draw request and
     * closes resources retired long enough ago.
     */
    public void beginFrame() {
        this.frame++;
        this.drawThisFrame = false;
        this.retired.removeIf(r -> {
            // Entries younger than RETIRE_FRAMES stay; one retired at frame 10 is closed at the
            // start of frame 13.
            if (this.frame - r.frame() < GlobeRenderer.RETIRE_FRAMES) {
                return false;
            }
            r.resource().close();
            return true;
        });
    }

    public boolean textured() {
        return this.textured;
    }

    public float highest() {
        return this.highest;
    }

    public float lowest() {
        return this.lowest;
    }

    public float span() {
        return this.span;
    }

    public int cellBlocks() {
        return this.cellBlocks;
    }

    public GlobeUniforms uniforms() {
        return this.uniforms;
    }

    /**
     * Uploads one {@link GlobeImage} into the albedo and relief textures, which
     * is how it becomes visible: until this is called the globe draws nothing.
     * An image larger than the device allows is dropped.
     */
    public void upload(GlobeImage image) {
        // The old textures are retired before anything else, so an image over the size limit
        // leaves the globe untextured rather than showing the previous image.
        this.clearTexture();

        GpuDevice device = RenderSystem.getDevice();
        int limit = device.getDeviceInfo().limits().maxTextureSizeForFormat(GpuFormat.RGBA8_UNORM);
        if (image.width > limit || image.height > limit) {
            return;
        }

        // Usage flag bits passed as they stand to createTexture for both textures.
        int usage = 5;
        this.albedo = device.createTexture(
                () -> "Hard Hoof globe albedo", usage, GpuFormat.RGBA8_UNORM, image.width, image.height, 1, image.levels);
        this.relief = device.createTexture(
                () -> "Hard Hoof globe relief", usage, GpuFormat.RGBA8_UNORM, image.width, image.height, 1, image.levels);

        CommandEncoder encoder = device.createCommandEncoder();
        // Every mip level is written into both textures, each with that level's own width and
        // height.
        for (int level = 0; level < image.levels; level++) {
            write(encoder, this.albedo, image.albedo(level), level, image.width(level), image.height(level));
            write(encoder, this.relief, image.relief(level), level, image.width(level), image.height(level));
        }

        this.albedoView = device.createTextureView(this.albedo);
        this.reliefView = device.createTextureView(this.relief);
        // The sampler outlives texture swaps and is only made once; clearTexture leaves it, and
        // only clear drops it.
        if (this.sampler == null) {
            // Requested anisotropy is held between 1 and ANISOTROPY, so a device reporting 0 still
            // gets 1 and one reporting 16 gets 8.
            int anisotropy = Math.clamp(device.getDeviceInfo().limits().maxAnisotropy(), 1, GlobeRenderer.ANISOTROPY);
            this.sampler =
                    device.createSampler(AddressMode.REPEAT, AddressMode.REPEAT, FilterMode.LINEAR, FilterMode.LINEAR,
                            anisotropy, OptionalDouble.empty());
        }

        // The georeference is only taken once the textures exist, so these values always match the
        // uploaded image.
        this.lowest = image.lowest;
        this.span = image.span;
        this.highest = image.highest;
        this.cellBlocks = image.cellBlocks;
        this.textured = true;
    }

    private static void write(
            CommandEncoder encoder, GpuTexture texture, byte[] bytes, int level, int width, int height) {
        // The staging buffer is off-heap and freed in finally, so a failed write does not leak
        // native memory.
        ByteBuffer buffer = MemoryUtil.memAlloc(bytes.length);
        try {
            buffer.put(bytes).flip();
            encoder.writeToTexture(texture, buffer, level, 0, 0, 0, width, height);
        } finally {
            MemoryUtil.memFree(buffer);
        }
    }

    /**
     * Drops the textures. The buffers and sampler are untouched.
     */
    public void clearTexture() {
        // Views are retired before the textures they were made from; all are closed together
        // RETIRE_FRAMES later.
        this.retire(this.albedoView);
        this.retire(this.reliefView);
        this.retire(this.albedo);
        this.retire(this.relief);
        this.reliefView = null;
        this.albedoView = null;
        this.relief = null;
        this.albedo = null;
        this.textured = false;
        // Cleared so a frame already prepared cannot draw with textures that are gone.
        this.drawThisFrame = false;
    }

    /**
     * Gives up on a globe: retires every resource and forgets the textures.
     */
    public void clear() {
        this.clearTexture();

        this.retire(this.vertices);
        this.retire(this.indices);
        this.retire(this.sampler);
        this.indices = null;
        this.vertices = null;
        this.sampler = null;

        // The field is nulled before retiring so a later prepare builds a fresh ring instead of
        // rotating the retired one.
        MappableRingBuffer ring = this.ubo;
        this.ubo = null;
        if (ring != null) {
            // Wrapped in a method reference so the ring can sit in the retired list as an
            // UncheckedAutoCloseable.
            this.retire(ring::close);
        }
    }

    /**
     * Nothing is closed here; closing waits for beginFrame, so a frame still in flight can finish
     * reading it.
     */
    private void retire(@Nullable UncheckedAutoCloseable resource) {
        if (resource != null) {
            this.retired.add(new Retired(resource, this.frame));
        }
    }

    /**
     * Creates the mesh buffers on first use and writes the UBO for one frame.
     * Does nothing until textures have been uploaded.
     *
     * @param depthTested whether the draw uses the depth-tested pipelines or the
     *                    flat ones
     */
    public void prepare(boolean depthTested) {
        if (!this.textured) {
            return;
        }

        GpuDevice device = RenderSystem.getDevice();
        // The mesh is built once and kept across texture uploads; only clear drops it.
        if (this.vertices == null || this.indices == null) {
            GlobeMesh mesh = GlobeMesh.build();
            this.vertices = device.createBuffer(
                    () -> "Hard Hoof globe vertices", 32, mesh.vertexBytes());
            this.indices = device.createBuffer(
                    () -> "Hard Hoof globe indices", 64, mesh.indexBytes());
            this.indexCount = mesh.indexCount();
        }
        if (this.ubo == null) {
            // A new ring is used as is; an existing one is rotated first, so each frame writes a
            // buffer the previous frame's draw may not still be reading.
            this.ubo = new MappableRingBuffer(
                    () -> "Hard Hoof globe",
                    130,
                    GlobeUniforms.UBO_SIZE);
        } else {
            this.ubo.rotate();
        }
        // Mapped for writing only; the whole UBO is rewritten each frame.
        try (GpuBufferSlice.MappedView view = this.ubo.currentBuffer().map(false, true)) {
            this.uniforms.write(view.data());
        }

        this.depthTested = depthTested;
        // Taken from the uniforms as just written, so drawing the shell agrees with the density
        // and reach sent to the shader.
        this.drawAir = this.uniforms.drawsAir();
        this.drawThisFrame = true;
    }

    public boolean ready() {
        // All resources are rechecked because clear or clearTexture may have run since prepare.
        return this.drawThisFrame
                && this.vertices != null
                && this.indices != null
                && this.ubo != null
                && this.albedoView != null
                && this.reliefView != null
                && this.sampler != null;
    }

    /**
     * Draws the shell inside the level renderer's pass for this stage, or does
     * nothing when it is not ready.
     */
    void draw(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        if (!this.ready()) {
            return;
        }

        // The event's model-view matrix with white colour, no offset and an identity texture matrix.
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                .writeTransform(new Matrix4f(event.getModelViewMatrix()), new Vector4f(1.0F), new Vector3f(), new Matrix4f());
        this.draw(event.getRenderPass(), transforms, RenderSystem.getProjectionMatrixBuffer(), RenderSystem.getShaderFog());
    }

    /**
     * Draws the shell inside {@code pass}, which must already target the render
     * targets it wants the globe written into.
     *
     * @param transforms the {@code DynamicTransforms} block to bind
     * @param projection the pass's projection matrix, or {@code null} to leave
     *                   whatever the caller established untouched
     * @param fog        likewise the pass's {@code Fog} block
     */
    public void draw(
            RenderPass pass,
            GpuBufferSlice transforms,
            @Nullable GpuBufferSlice projection,
            @Nullable GpuBufferSlice fog) {
        if (!this.ready()) {
            return;
        }

        CompiledRenderPipeline planet = GlobePipelines.compiled(
                this.depthTested ? GlobePipelines.PLANET : GlobePipelines.PLANET_FLAT);
        // A pipeline that is not compiled yet skips the whole draw, planet and shell alike.
        if (planet == null) {
            return;
        }
        CompiledRenderPipeline air = this.drawAir
                ? GlobePipelines.compiled(
                        this.depthTested ? GlobePipelines.ATMOSPHERE : GlobePipelines.ATMOSPHERE_FLAT)
                : null;

        pass.pushDebugGroup(() -> "Hard Hoof globe");
        try {
            pass.setPipeline(planet);
            if (projection != null) {
                pass.setUniform("Projection", projection);
            }
            if (fog != null) {
                pass.setUniform("Fog", fog);
            }
            pass.setUniform("DynamicTransforms", transforms);
            // Binds the ring slot written by the latest prepare.
            pass.setUniform("GlobeInfo", this.ubo.currentBuffer());
            pass.setUniform("GlobeAlbedo", this.albedoView, this.sampler);
            pass.setUniform("GlobeRelief", this.reliefView, this.sampler);
            pass.setVertexBuffer(0, this.vertices.slice());
            pass.setIndexBuffer(this.indices, IndexType.INT);
            pass.drawIndexed(this.indexCount, 1, 0, 0, 0);

            // Atmosphere second, with the same mesh and bindings.
            if (air != null) {
                // Only the pipeline changes; uniforms, samplers and buffers bound for the planet
                // stay bound for the shell.
                pass.setPipeline(air);
                pass.drawIndexed(this.indexCount, 1, 0, 0, 0);
            }
        } finally {
            pass.popDebugGroup();
        }
    }
}
