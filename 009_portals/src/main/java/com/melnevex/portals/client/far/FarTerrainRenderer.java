/*
 * Keeps one far terrain mesh on the GPU and draws it each frame. upload swaps in the buffers of a
 * new mesh and retires the old ones. prepare runs once per frame: it frees retired buffers that
 * have aged three frames, rescans the cover grid of chunk columns whose sections are compiled and
 * visible, and writes the grid, camera and vertical span into a ring uniform buffer. draw then
 * issues the ground indices and, when there are any, the water indices that follow them in the
 * same index buffer. draw does nothing unless prepare completed for the current frame.
 */
package com.melnevex.portals.client.far;

import com.melnevex.portals.client.TallView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/** Owns the GPU buffers for the far terrain mesh and draws it. */
final class FarTerrainRenderer {
    /**
     * A retired buffer is closed once the frame counter is this many frames past its retirement
     * frame, e.g. retired at frame 10 and closed by prepare at frame 13.
     */
    private static final int RETIRE_FRAMES = 3;
    /**
     * Minimum age of a cover scan before it is redone while the camera stays in the same section:
     * 50 ms in nanoseconds.
     */
    private static final long COVER_NANOS = 50_000_000L;

    private record Retired(GpuBuffer buffer, long frame) {}

    @Nullable private GpuBuffer vertices;
    @Nullable private GpuBuffer indices;
    /**
     * groundIndices counts the indices drawn first; waterIndices counts those that follow them in
     * the same index buffer.
     */
    private int groundIndices;
    private int waterIndices;
    /**
     * Tile size in blocks, used to wrap the origin-to-camera offset in draw.
     */
    private int tileX;
    private int tileZ;
    private double originX;
    private double originZ;
    @Nullable private FarMesh mesh;
    @Nullable private MappableRingBuffer ubo;
    private final FarCover cover = new FarCover();
    // Replaced buffers stay alive for the frames the GPU may still be reading them.
    private final List<Retired> retired = new ArrayList<>();
    private long frame;
    private long coverAt;
    /**
     * MIN_VALUE marks the cover as never scanned, so the next updateCover always counts as moved;
     * clear sets it back.
     */
    private int coverChunkX = Integer.MIN_VALUE;
    private int coverChunkZ;
    private int coverSectionY;
    private int coverRadius;
    private int coverReach;
    /**
     * Vertical range from FarCover.span, written to the uniform buffer and used to clamp the probe
     * height to spanLow..spanHigh - 1.
     */
    private int spanLow;
    private int spanHigh;
    /**
     * Set only at the end of a complete prepare and reset at the start of each one, so a frame
     * without mesh, surface or level draws nothing.
     */
    private boolean drawThisFrame;

    /**
     * Diagnostic counters: uploadBytes, uploadNanos and coverChunks hold the latest value, the
     * others accumulate.
     */
    long uploads;
    long uploadNanos;
    long uploadBytes;
    long prepares;
    long prepareNanos;
    long draws;
    long drawNanos;
    long coverChunks;

    @Nullable FarMesh mesh() {
        return mesh;
    }

    /**
     * Always retires the current buffers first; a mesh with no vertices or no ground indices
     * leaves the renderer empty and mesh() returning null. The tile sizes are kept for wrapping
     * the offset in draw.
     */
    void upload(FarMesh next, int tileBlocksX, int tileBlocksZ) {
        long start = System.nanoTime();
        retire();
        mesh = null;
        if (next.vertexCount() == 0 || next.groundIndices() == 0) return;

        var device = RenderSystem.getDevice();
        vertices = device.createBuffer(() -> "Hard Hoof far terrain vertices", 32,
                next.vertices());
        indices = device.createBuffer(() -> "Hard Hoof far terrain indices", 64, next.indices());
        groundIndices = next.groundIndices();
        waterIndices = next.waterIndices();
        originX = next.originX();
        originZ = next.originZ();
        tileX = tileBlocksX;
        tileZ = tileBlocksZ;
        mesh = next;
        uploads++;
        uploadBytes = next.bytes();
        uploadNanos = System.nanoTime() - start;
    }

    void clear() {
        retire();
        mesh = null;
        drawThisFrame = false;
        coverChunkX = Integer.MIN_VALUE;
    }

    /**
     * Buffers are queued with the current frame number instead of being closed at once; prepare
     * closes them once they have aged RETIRE_FRAMES frames.
     */
    private void retire() {
        if (vertices != null) retired.add(new Retired(vertices, frame));
        if (indices != null) retired.add(new Retired(indices, frame));
        vertices = null;
        indices = null;
    }

    /**
     * Must run each frame before draw: it advances the frame counter that retirement is measured
     * against, and only here is drawThisFrame set.
     */
    void prepare(Vec3 camera, @Nullable FarSurface surface) {
        frame++;
        retired.removeIf(r -> {
            if (frame - r.frame() < RETIRE_FRAMES) return false;
            r.buffer().close();
            return true;
        });
        drawThisFrame = false;
        var mc = Minecraft.getInstance();
        // Returning here leaves drawThisFrame false, so draw skips this frame.
        if (mesh == null || vertices == null || indices == null || surface == null || mc.level == null) return;

        long start = System.nanoTime();
        updateCover(mc, mc.level, camera, surface);
        // Created on first use; later frames rotate the ring so each frame writes into the next
        // buffer of the ring.
        if (ubo == null) ubo = new MappableRingBuffer(() -> "Hard Hoof far terrain", 130,
                1216);
        else ubo.rotate();
        // Mapped for writing only; the try block unmaps it before draw binds it.
        try (var view = ubo.currentBuffer().map(false, true)) {
            cover.write(view.data(), camera.x, camera.y, camera.z, spanLow, spanHigh);
        }
        drawThisFrame = true;
        prepares++;
        prepareNanos += System.nanoTime() - start;
    }

    /** Rescans the cover grid when the camera changes section or view distance, otherwise every 50 ms. */
    private void updateCover(Minecraft mc, ClientLevel level, Vec3 camera, FarSurface surface) {
        var viewArea = mc.levelRenderer.viewArea();
        // Without a view area the radius is 0 and the cover is reset but left empty.
        int radius = viewArea == null ? 0 : viewArea.getViewDistance();
        int reach = TallView.verticalReach(radius);
        // Flooring before the shift gives the right chunk or section for negatives: x = -0.5
        // floors to -1, and -1 >> 4 is -1.
        int cameraChunkX = (int) Math.floor(camera.x) >> 4;
        int cameraChunkZ = (int) Math.floor(camera.z) >> 4;
        int sectionY = (int) Math.floor(camera.y) >> 4;
        long now = System.nanoTime();
        boolean moved = cameraChunkX != coverChunkX || cameraChunkZ != coverChunkZ || sectionY != coverSectionY
                || radius != coverRadius || reach != coverReach;
        // Skips the scan when nothing changed and the last one is under 50 ms old.
        if (!moved && now - coverAt < COVER_NANOS) return;
        coverAt = now;
        coverChunkX = cameraChunkX;
        coverChunkZ = cameraChunkZ;
        coverSectionY = sectionY;
        coverRadius = radius;
        coverReach = reach;
        int[] span = FarCover.span(sectionY, reach);
        spanLow = span[0];
        spanHigh = span[1];
        cover.reset(cameraChunkX, cameraChunkZ, radius);
        if (viewArea == null) return;

        long fadeMillis = Util.toMillis(mc.options.chunkSectionFadeInTime().get());
        var pos = new BlockPos.MutableBlockPos();
        // The scan is capped at 48 chunks each way, so columns beyond that are not marked even at
        // larger view distances; a radius of 12 scans a 25 by 25 square that inView trims.
        int spiral = Math.min(radius, 48);
        int covered = 0;
        for (int dz = -spiral; dz <= spiral; dz++) {
            for (int dx = -spiral; dx <= spiral; dx++) {
                int chunkX = cameraChunkX + dx;
                int chunkZ = cameraChunkZ + dz;
                if (!FarCover.inView(cameraChunkX, cameraChunkZ, radius, chunkX, chunkZ)
                        || !level.hasChunk(chunkX, chunkZ)) continue;
                // One section just below the surface stands in for the whole column.
                int minBlockX = chunkX * 16 + 8;
                int minBlockZ = chunkZ * 16 + 8;
                // The probe sits one block below the surface at the chunk centre, clamped into the
                // span; with a span of 0..256 and a surface at 300 it probes y 255.
                int river = Math.clamp(surface.surfaceAt(minBlockX, minBlockZ) - 1, spanLow, spanHigh - 1);
                if (mc.levelRenderer.isSectionCompiledAndVisible(pos.set(minBlockX, river, minBlockZ), fadeMillis)) {
                    cover.set(chunkX, chunkZ);
                    covered++;
                }
            }
        }
        coverChunks = covered;
    }

    void draw(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        // Water is drawn only when the mesh has water indices and its pipeline is compiled;
        // nothing is drawn while the ground pipeline is not compiled.
        if (!drawThisFrame || vertices == null || indices == null || ubo == null) return;
        var ground = FarPipelines.compiled(FarPipelines.GROUND);
        var water = waterIndices > 0 ? FarPipelines.compiled(FarPipelines.WATER) : null;
        if (ground == null) return;

        long start = System.nanoTime();
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // Wrap before the float cast so the offset stays small enough for float precision.
        Vector3f translation = new Vector3f((float) FarLod.wrap(originX - camera.x, tileX),
                (float) -camera.y, (float) FarLod.wrap(originZ - camera.z, tileZ));
        // Model-view comes from the event, with a white colour modulator and an identity texture
        // matrix.
        var dynamics = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(event.getModelViewMatrix()),
                new Vector4f(1.0F), translation, new Matrix4f());
        var pass = event.getRenderPass();
        pass.pushDebugGroup(() -> "Hard Hoof far terrain");
        try {
            pass.setPipeline(ground);
            var projection = RenderSystem.getProjectionMatrixBuffer();
            var fog = RenderSystem.getShaderFog();
            if (projection != null) pass.setUniform("Projection", projection);
            if (fog != null) pass.setUniform("Fog", fog);
            pass.setUniform("DynamicTransforms", dynamics);
            pass.setUniform("Sampler2", Minecraft.getInstance().gameRenderer.lightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.setUniform("FarTerrain", ubo.currentBuffer());
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices, IndexType.INT);
            pass.drawIndexed(groundIndices, 1, 0, 0, 0);
            if (water != null) {
                pass.setPipeline(water);
                // Water starts in the index buffer right after the ground indices and uses the
                // same vertex buffer and uniforms.
                pass.drawIndexed(waterIndices, 1, groundIndices, 0, 0);
            }
        } finally {
            // Popped in finally so a failing draw call does not leave the debug group open.
            pass.popDebugGroup();
        }
        draws++;
        drawNanos += System.nanoTime() - start;
    }
}
