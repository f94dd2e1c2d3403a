/*
 * Uploads a far-terrain mesh into GPU vertex and index buffers and draws it each frame after
 * opaque features. upload swaps in new buffers and sets the previous ones aside rather than
 * closing them. prepare must run before draw in a frame: it advances the frame counter, closes
 * buffers retired long enough ago, repaints the cover mask when due and fills four uniform rings.
 * draw runs only when prepare set drawThisFrame, binds those rings and issues the ground draw,
 * then the water draw, from one shared index buffer.
 */
package com.melnevex.portals.client.far;

import com.melnevex.portals.client.TallView;
import com.melnevex.portals.client.space.view.SpaceViewClient;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * GPU upload and draw of {@link FarMesh}. Replacing a mesh retires the old buffers
 * for {@link #RETIRE_FRAMES} frames before they are closed, since recent frames may
 * still draw from them.
 */
final class FarTerrainRenderer {

    /** Frames before a replaced buffer is closed. */
    private static final int RETIRE_FRAMES = 3;

    /** Repaint cadence for the cover mask. */
    private static final long COVER_NANOS = 50_000_000L;

    /**
     * Null until an upload succeeds, and again after retire or clear.
     */
    private @Nullable GpuBuffer vertices;
    private @Nullable GpuBuffer indices;
    /**
     * Water indices follow the ground ones in the same index buffer, so the water draw starts at
     * offset groundIndices.
     */
    private int groundIndices;
    private int waterIndices;
    /**
     * Tile size in blocks, used by draw to wrap the mesh origin relative to the camera.
     */
    private int tileX;
    private int tileZ;
    private double originX;
    private double originZ;
    /** The mesh the live buffers were built from. */
    private @Nullable FarMesh mesh;
    /**
     * Each ring is created on the first prepare that reaches it and rotated on every later one, so
     * the slot being written is not one that recent frames may still read.
     */
    private @Nullable MappableRingBuffer ubo;
    private @Nullable MappableRingBuffer lightUbo;
    private @Nullable MappableRingBuffer materialUbo;
    private @Nullable MappableRingBuffer bendUbo;
    private final FarMaterialTextures materials = new FarMaterialTextures();
    private final FarCover cover = new FarCover();
    private final FarDaylight daylight = new FarDaylight();
    private final FarBend bend = new FarBend();

    /**
     * A buffer paired with the frame counter value when it was set aside.
     */
    private record Retired(GpuBuffer buffer, long frame) {}

    private final List<Retired> retired = new ArrayList<>();
    /**
     * Advanced once per prepare call; retirement ages are measured in these steps.
     */
    private long frame;

    /** The sky lighting driving this pass. */
    FarDaylight daylight() { return daylight; }

    // State of the last cover repaint, and the vertical span written alongside it.
    private long coverAt;
    /**
     * Integer.MIN_VALUE can never equal a chunk coordinate produced by int >> 4, so this value
     * forces a repaint on the next prepare.
     */
    private int coverChunkX = Integer.MIN_VALUE;
    private int coverChunkZ;
    private int coverSectionY;
    private int coverRadius;
    private int coverReach;
    private boolean coverBare;
    /**
     * Vertical bounds from FarCover.span; they are written into the terrain uniform, and cover
     * probes are clamped between them.
     */
    private int spanLow;
    private int spanHigh;

    /**
     * Set only at the end of a full prepare; draw reads it to skip frames that returned early.
     */
    private boolean drawThisFrame;
    /** The mesh of the newest upload, or null when there is nothing to draw. */
    @Nullable FarMesh mesh() { return mesh; }

    // Counters.
    long uploads;
    long uploadNanos;
    long uploadBytes;
    long prepares;
    long prepareNanos;
    long draws;
    long drawNanos;
    long coverChunks;

    /**
     * A mesh with no vertices or no ground indices leaves both buffers and mesh null, so prepare
     * and draw skip it and the upload counters stay unchanged.
     */
    void upload(FarMesh next, int tileBlocksX, int tileBlocksZ) {
        long start = System.nanoTime();
        retire();
        mesh = null;
        if (next.vertexCount() == 0 || next.groundIndices() == 0) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        vertices = device.createBuffer(() -> "Hard Hoof far terrain vertices",
                32, next.vertices());
        indices = device.createBuffer(() -> "Hard Hoof far terrain indices",
                64, next.indices());
        groundIndices = next.groundIndices();
        waterIndices = next.waterIndices();
        originX = next.originX();
        originZ = next.originZ();
        tileX = tileBlocksX;
        tileZ = tileBlocksZ;
        mesh = next.released();
        uploads++;
        uploadBytes = next.bytes();
        uploadNanos = System.nanoTime() - start;
    }

    /** Drops all terrain. */
    void clear() {
        // Resetting coverChunkX forces a full cover repaint once terrain returns.
        retire();
        mesh = null;
        drawThisFrame = false;
        coverChunkX = Integer.MIN_VALUE;
        daylight.clear();
    }

    /**
     * Example: buffers retired while frame is 10 are closed by the prepare that brings frame to
     * 13, since 13 - 10 reaches RETIRE_FRAMES.
     */
    private void retire() {
        if (vertices != null) {
            retired.add(new Retired(vertices, frame));
        }
        if (indices != null) {
            retired.add(new Retired(indices, frame));
        }
        vertices = null;
        indices = null;
    }

    /** Writes the frame's terrain constants to the uniform rings. */
    void prepare(Vec3 camera, @Nullable FarSurface surface) {
        prepare(camera, surface, FarAltitude.View.FLAT, 1.0, 0);
    }

    void prepare(Vec3 camera, @Nullable FarSurface surface, FarAltitude.View sight, double radius, int seaLevel) {
        frame++;
        // Runs before the early returns, so retired buffers are still released while nothing is
        // drawn.
        retired.removeIf(r -> {
            if (frame - r.frame() < RETIRE_FRAMES) {
                return false;
            }
            r.buffer().close();
            return true;
        });

        // Cleared first so that any early return below leaves draw with nothing to do.
        drawThisFrame = false;
        Minecraft mc = Minecraft.getInstance();
        if (mesh == null || vertices == null || indices == null || surface == null
                || mc.level == null) {
            return;
        }
        // Nothing is drawn once the bend has faded out entirely.
        bend.set(sight, radius, seaLevel);
        if (bend.fade() <= 0f) {
            return;
        }
        long start = System.nanoTime();

        // Must precede daylight.update, which reads the coverRadius this call may change.
        updateCover(mc, mc.level, camera, surface);

        // The cover write puts spanLow and spanHigh into the terrain ring alongside the mask.
        if (ubo == null) {
            ubo = new MappableRingBuffer(() -> "Hard Hoof far terrain", 130, 1216);
        } else {
            ubo.rotate();
        }
        try (GpuBufferSlice.MappedView view = ubo.currentBuffer().map(false, true)) {
            cover.write(view.data(), camera.x, camera.y, camera.z, spanLow, spanHigh);
        }

        daylight.update(mc.level, mc.gameRenderer.gameRenderState().lightmapRenderState, camera.x, coverRadius);
        if (lightUbo == null) {
            lightUbo = new MappableRingBuffer(() -> "Hard Hoof far terrain light", 130, 1056);
        } else {
            lightUbo.rotate();
        }
        try (GpuBufferSlice.MappedView view = lightUbo.currentBuffer().map(false, true)) {
            daylight.write(view.data());
        }

        if (materialUbo == null) {
            materialUbo = new MappableRingBuffer(() -> "Hard Hoof far terrain materials", 130, FarMaterialTextures.UBO_SIZE);
        } else {
            materialUbo.rotate();
        }
        try (GpuBufferSlice.MappedView view = materialUbo.currentBuffer().map(false, true)) {
            materials.write(mc.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS), view.data());
        }

        if (bendUbo == null) {
            bendUbo = new MappableRingBuffer(() -> "Hard Hoof far terrain bend", 130, 32);
        } else {
            bendUbo.rotate();
        }
        try (GpuBufferSlice.MappedView view = bendUbo.currentBuffer().map(false, true)) {
            bend.write(view.data());
        }

        // Reached only when every ring has been written this frame.
        drawThisFrame = true;
        prepares++;
        prepareNanos += System.nanoTime() - start;
    }

    /** Repaints the cover mask every {@link #COVER_NANOS}, or straight away when the
     *  camera's chunk or section, the view extent, or the bare switch changes. */
    private void updateCover(Minecraft mc, ClientLevel level, Vec3 camera, FarSurface surface) {
        ViewArea area = mc.levelRenderer.viewArea();
        // With no view area the radius is 0, and the mask below is left empty.
        int radius = area == null ? 0 : area.getViewDistance();
        int reach = TallView.verticalReach(radius);
        // Floor, then shift, so negative positions round down: x = -0.5 floors to -1, and -1 >> 4
        // = -1, not chunk 0.
        int chunkX = (int) Math.floor(camera.x) >> 4;
        int chunkZ = (int) Math.floor(camera.z) >> 4;
        int sectionY = (int) Math.floor(camera.y) >> 4;
        long now = System.nanoTime();
        boolean bare = SpaceViewClient.skipSections();
        // Any change in position, extent, vertical reach or the bare switch forces an immediate
        // repaint.
        boolean moved = chunkX != coverChunkX || chunkZ != coverChunkZ || sectionY != coverSectionY
                || radius != coverRadius || reach != coverReach || bare != coverBare;
        // Otherwise repaints are throttled to one every 50 ms.
        if (!moved && now - coverAt < COVER_NANOS) {
            return;
        }
        coverAt = now;
        coverBare = bare;
        coverChunkX = chunkX;
        coverChunkZ = chunkZ;
        coverSectionY = sectionY;
        coverRadius = radius;
        coverReach = reach;
        int[] span = FarCover.span(sectionY, reach);
        spanLow = span[0];
        spanHigh = span[1];
        // The mask is reset before the early return below, so a bare or area-less repaint clears
        // the previous coverage.
        cover.reset(chunkX, chunkZ, radius);
        if (area == null || bare) {
            // Without a view area, or when bare, the mask stays empty.
            coverChunks = 0;
            return;
        }
        long fade = Util.toMillis(mc.options.chunkSectionFadeInTime().get());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Clamped to keep the cost flat at large view distances.
        int r = Math.min(radius, 48);
        int covered = 0;
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                int x = chunkX + dx;
                int z = chunkZ + dz;
                // Columns outside the view shape or not loaded on the client are never marked
                // covered.
                if (!FarCover.inView(chunkX, chunkZ, radius, x, z) || !level.hasChunk(x, z)) {
                    continue;
                }
                // One probe per column, at the surface section, clamped into the span.
                int blockX = x * 16 + 8;
                int blockZ = z * 16 + 8;
                // Example: a surface height of 70 with a span of 0 to 64 probes at y = 63, the
                // topmost block inside the span.
                int y = Math.clamp(surface.surfaceAt(blockX, blockZ) - 1, spanLow, spanHigh - 1);
                // The fade time is passed through so sections that are still fading in can be
                // judged by the level renderer.
                if (mc.levelRenderer.isSectionCompiledAndVisible(pos.set(blockX, y, blockZ), fade)) {
                    // A set bit marks a column where near terrain is visible, which the shaders
                    // can use to hold back far terrain there.
                    cover.set(x, z);
                    covered++;
                }
            }
        }
        coverChunks = covered;
    }

    void draw(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        // Every resource checked here is filled by upload or prepare; a missing one skips the
        // whole draw.
        if (!drawThisFrame || vertices == null || indices == null || ubo == null
                || lightUbo == null || materialUbo == null || bendUbo == null) {
            return;
        }
        CompiledRenderPipeline ground = FarPipelines.compiled(FarPipelines.GROUND);
        // The water pipeline is looked up only when the mesh has water indices.
        CompiledRenderPipeline water = waterIndices > 0 ? FarPipelines.compiled(FarPipelines.WATER) : null;
        // Without a compiled ground pipeline nothing is drawn, not even water.
        if (ground == null) {
            return;
        }
        long start = System.nanoTime();
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // Mesh origin relative to the camera, wrapped to the tile.
        Vector3f offset = new Vector3f(
                (float) FarLod.wrap(originX - camera.x, tileX),
                (float) -camera.y,
                (float) FarLod.wrap(originZ - camera.z, tileZ));
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(event.getModelViewMatrix()),
                new Vector4f(1f, 1f, 1f, 1f),
                offset,
                new Matrix4f());
        RenderPass pass = event.getRenderPass();
        // Labels the terrain's draws for GPU debuggers.
        pass.pushDebugGroup(() -> "Hard Hoof far terrain");
        // The finally block keeps the debug group balanced even when a bind or draw throws.
        try {
            pass.setPipeline(ground);
            GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
            GpuBufferSlice fog = RenderSystem.getShaderFog();
            // Projection and fog are bound only when the render system has them.
            if (projection != null) {
                pass.setUniform("Projection", projection);
            }
            if (fog != null) {
                pass.setUniform("Fog", fog);
            }
            pass.setUniform("DynamicTransforms", transforms);
            TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
            pass.setUniform("Sampler0", atlas.getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST, true));
            pass.setUniform("Sampler2", Minecraft.getInstance().gameRenderer.lightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.setUniform("FarTerrain", ubo.currentBuffer());
            pass.setUniform("FarLight", lightUbo.currentBuffer());
            pass.setUniform("FarMaterials", materialUbo.currentBuffer());
            pass.setUniform("FarBend", bendUbo.currentBuffer());
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices, IndexType.INT);

            // Arguments: index count, one instance, first index 0, base vertex 0, first instance
            // 0.
            pass.drawIndexed(groundIndices, 1, 0, 0, 0);
            if (water != null) {
                // Changing the pipeline keeps the uniforms, vertex buffer and index buffer bound
                // above for the water draw.
                pass.setPipeline(water);
                pass.drawIndexed(waterIndices, 1, groundIndices, 0, 0);
            }
        } finally {
            pass.popDebugGroup();
        }
        draws++;
        drawNanos += System.nanoTime() - start;
    }
}
