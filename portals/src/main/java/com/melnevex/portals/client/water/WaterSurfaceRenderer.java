package com.melnevex.portals.client.water;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.swell.PortalSea;
import com.melnevex.portals.swell.SeaStates;
import com.melnevex.portals.swell.SwellField;
import com.melnevex.portals.swell.SwellShore;
import com.melnevex.portals.water.WaterClientState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The water surface pass.
 *
 * <p>The surface is drawn here from one mesh per section on the GPU and one
 * uniform buffer for the swell of the moment.
 *
 * <p>With the config off, or without a pipeline that will compile, this
 * class draws nothing and the vanilla water tops stay.
 */
public final class WaterSurfaceRenderer {
    private static final Identifier SHADER =
            Identifier.fromNamespaceAndPath("melnevex_portals", "core/water_surface");

    /** Frames a replaced buffer is kept before it is closed. */
    private static final int RETIRE_FRAMES = 3;
    /** Upload bytes per frame, so a teleport cannot stall one. */
    private static final long UPLOAD_BUDGET = 6L << 20;
    /**
     * Rebase the clock well before the per-frame time uniform loses
     * precision, so animation never visibly stops.
     */
    private static final float CLOCK_REBASE = 200_000f;
    /** Flow-phase period in seconds. */
    static final double FLOW_CYCLE = 4.0;

    static final VertexFormat FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .addAttribute("Shore", GpuFormat.RGBA8_UNORM)
            .addAttribute("Flow", GpuFormat.RGBA8_SNORM)
            .addAttribute("Settle", GpuFormat.RG32_FLOAT)
            .build();

    static final BindGroupLayout SWELL = BindGroupLayout.builder()
            .withUniform("WaterSwell", UniformType.UNIFORM_BUFFER).build();

    static final int BOATS = 8;
    static final int SEA_SIDE = 7;
    /** Size in bytes of the swell uniform block. */
    static final int UBO_SIZE = 7248;

    /**
     * Shared by both pass kinds, so opaque and OIT water cannot drift apart.
     * Both faces are drawn.
     */
    private static RenderPipeline.Builder base() {
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("melnevex_portals", "pipeline/water_surface"))
                .withVertexShader(SHADER)
                .withFragmentShader(SHADER)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
                .withBindGroupLayout(SWELL)
                .withVertexBinding(0, FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false);
    }

    private static final RenderPipeline PIPELINE = base()
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .build();

    private static final OitPipelineSet OIT = OitPipelineSet.builder(
            Identifier.fromNamespaceAndPath("melnevex_portals", "water_surface"), base()).build();

    private WaterSurfaceRenderer() {}

    static List<RenderPipeline> pipelines() {
        return List.of(PIPELINE, OIT.depthBoundsPipeline(), OIT.transmittancePipeline(),
                OIT.accumulatePipeline());
    }

    /**
     * @param frame  the frame at which the buffer was retired
     */
    private record Retired(GpuBuffer buffer, long frame) {}

    /** One section's buffers on the GPU. */
    private record GpuRegion(GpuBuffer vertices, GpuBuffer indices, IndexType type, int indexCount,
            int originX, int originY, int originZ, AABB box, long bytes) {}

    /** A queued section reset, with the capture sequence at the time it was queued. */
    private record Reset(Object section, long sequence) {}

    private static final SurfaceCache CACHE = new SurfaceCache();
    private static final Long2ObjectOpenHashMap<GpuRegion> GPU = new Long2ObjectOpenHashMap<>();
    private static final Long2ObjectOpenHashMap<GpuBufferSlice> TRANSFORMS =
            new Long2ObjectOpenHashMap<>();
    private static final ArrayList<Retired> RETIRED = new ArrayList<>();
    private static final ConcurrentLinkedQueue<Reset> RESETS = new ConcurrentLinkedQueue<>();

    private static @Nullable MappableRingBuffer ubo;
    private static @Nullable ClientLevel cachedLevel;
    private static @Nullable ViewArea cachedArea;
    private static long frame;
    private static long transformFrame = -1;
    private static long clockBase = Long.MIN_VALUE;
    private static boolean broken;
    private static boolean checked;
    /**
     * Whether there is anything to draw this frame: set in {@link #prepare}
     * and read by {@link #draw} in the same frame.
     */
    private static boolean drawThisFrame;

    /** Lifetime counters, for {@link #summary}. */
    static long publications;
    static long buildNanos;
    static long uploads;
    static long uploadNanos;
    static long uploadBytes;
    static long gpuBytes;

    /** Registers the pipelines and the event listeners. */
    public static void install(IEventBus bus) {
        WaterSwellConfig.register();
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            for (RenderPipeline pipeline : pipelines())
                event.registerOptionalPipeline(pipeline);
        });
        NeoForge.EVENT_BUS.addListener(WaterSurfaceRenderer::prepare);
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterOpaqueBlocks event) ->
                draw(event, event.getRenderPass(), PIPELINE));
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterTripwireBlocks event) ->
                draw(event, event.getRenderPass(), OIT.getPipeline(event.getOitStage())));
        // A resource reload gives the pipelines and the capture another chance.
        NeoForge.EVENT_BUS.addListener((ClientResourceLoadFinishedEvent event) -> {
            broken = false;
            checked = false;
            SurfaceCapture.failed = false;
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        SurfaceCapture.enabled = WaterSwellConfig.surface();
        // The sea table's periods come from the client's water state.
        PortalSea.clientPeriods(level -> {
            var id = level.dimension().identifier();
            return new int[] {WaterClientState.width(id), WaterClientState.depth(id)};
        });
    }

    /**
     * Queues a reset for the section, stamped with the current capture
     * sequence. Safe from any thread: it only queues.
     */
    public static void sectionReset(Object section) {
        if (SurfaceCapture.enabled) RESETS.add(new Reset(section, SurfaceCapture.sequenceNow()));
    }

    /** Drops everything drawn and everything still queued. */
    private static void clear() {
        forgetDrawn();
        RESETS.clear();
        SurfaceCapture.PUBLISHED.clear();
    }

    /** Forgets what has been drawn; its buffers are retired. */
    private static void forgetDrawn() {
        CACHE.clear();
        for (var region : GPU.values()) retire(region);
        GPU.clear();
        TRANSFORMS.clear();
        cachedLevel = null;
        cachedArea = null;
        clockBase = Long.MIN_VALUE;
        drawThisFrame = false;
    }

    /** Queues the region's buffers for closing once no frame in flight can still use them. */
    private static void retire(GpuRegion region) {
        RETIRED.add(new Retired(region.vertices(), frame));
        RETIRED.add(new Retired(region.indices(), frame));
        gpuBytes -= region.bytes();
    }

    private static void setCapturing(boolean on) {
        if (SurfaceCapture.enabled == on) return;
        SurfaceCapture.enabled = on;
        // Either way the chunk meshes are rebuilt to match the new setting.
        clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) mc.levelExtractor.allChanged();
    }

    /**
     * Per-frame preparation: closes retired buffers, checks the pipelines,
     * takes in new meshes, uploads them and fills the swell uniform block.
     */
    private static void prepare(PrepareRenderBuffersEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Act only for the primary level renderer the caches below are attached to.
        if (event.getLevelRenderer() != mc.levelRenderer) return;
        // The frame counter advances before the retired list is swept, so a buffer retired during
        // this frame's upload is never closed in the same pass.
        frame++;
        // A buffer retired at frame N is closed at frame N + RETIRE_FRAMES or later, so frames
        // still in flight on the GPU never read a closed buffer.
        RETIRED.removeIf(r -> {
            if (frame - r.frame() < RETIRE_FRAMES) return false;
            r.buffer().close();
            return true;
        });
        // Cleared before any early return so that draw skips every frame in which preparation did
        // not finish.
        drawThisFrame = false;
        ClientLevel level = mc.level;
        if (level == null) {
            // The cachedLevel check makes this clear run once per logout or world exit, not on
            // every frame spent in menus.
            if (cachedLevel != null) clear();
            return;
        }
        // The pipelines are probed once per resource load; a reload resets checked and broken to
        // allow another try.
        if (!checked) {
            checked = true;
            for (RenderPipeline pipeline : pipelines())
                if (compiled(pipeline) == null) {
                    broken = true;
                    MelneVexPortals.LOGGER.warn("Hard Hoof water surface could not compile {}; "
                            + "vanilla water tops are drawn until resources reload", pipeline.getLocation());
                    break;
                }
        }
        // Capture stays on only while the config allows it, every pipeline compiled and capture
        // has not failed; any change rebuilds the chunk meshes.
        setCapturing(WaterSwellConfig.surface() && !broken && !SurfaceCapture.failed);
        if (!SurfaceCapture.enabled) return;

        ViewArea area = mc.levelRenderer.viewArea();
        // Section keys and GPU regions belong to one level and one view area, so a change in
        // either drops them all.
        if (level != cachedLevel || area != cachedArea) {
            // Nothing carries across a new level or view area.
            forgetDrawn();
            cachedLevel = level;
            cachedArea = area;
        }
        if (area == null) return;

        LevelRenderState state = event.getLevelRenderState();
        if (clockBase == Long.MIN_VALUE) clockBase = state.gameTime;
        // The time uniform is a float, so it counts ticks from clockBase rather than from world
        // start; the difference stays small enough to keep sub-tick precision.
        float now = (state.gameTime - clockBase) + state.worldPartialTicks;
        // Checked both ways because gameTime can move backwards, for example when time is set by
        // command, which gives a negative offset.
        if (now > CLOCK_REBASE || now < -CLOCK_REBASE) {
            // Move the clock base forward and shift the cache's times with it.
            CACHE.rebase(state.gameTime - clockBase);
            clockBase = state.gameTime;
            now = state.worldPartialTicks;
        }
        take(level, area, now);

        Vec3 camera = state.cameraRenderState.pos;
        upload(camera);

        // The ring buffer is created on first use; after that it rotates to a slot the GPU is not
        // still reading before the new frame's swell is written.
        if (ubo == null)
            ubo = new MappableRingBuffer(() -> "Hard Hoof water swell", 130, UBO_SIZE);
        else {
            ubo.rotate();
        }
        try (GpuBufferSlice.MappedView view = ubo.currentBuffer()
                .map(false, true)) {
            writeSwell(view.data(), level, camera, state, now, WaterSwellConfig.swellScale());
            writeBoats(view.data(), level, camera, state.worldPartialTicks);
        }
        // Drawing is enabled only after the swell block has been written for this frame and at
        // least one region is resident.
        drawThisFrame = !GPU.isEmpty();
    }

    /**
     * Resets, then publications, then a reconcile of the cache against the
     * sections' current nodes.
     */
    private static void take(ClientLevel level, ViewArea area, float now) {
        Reset r;
        // Resets are applied before publications, so a reset queued before a newer mesh cannot
        // wipe out that mesh.
        while ((r = RESETS.poll()) != null) {
            SectionRenderDispatcher.RenderSection section =
                    (SectionRenderDispatcher.RenderSection) r.section();
            // A reset counts only when the cache holds the section and the view area still maps
            // its origin to that same section object.
            if (CACHE.entry(section) != null && area.getRenderSectionAt(section.getRenderOrigin())
                    == section)
                CACHE.reset(section, r.sequence());
        }

        SurfaceCapture.Published p;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while ((p = SurfaceCapture.PUBLISHED.poll()) != null) {
            publications++;
            buildNanos += p.buildNanos();
            // Publications from another level are still counted in the statistics but are not
            // taken into the cache.
            if (p.level() != level) continue;
            // Looked up by position and confirmed by node, so a mesh for a
            // section that has since been replaced is dropped.
            SectionRenderDispatcher.RenderSection section = area.getRenderSectionAt(cursor.set(
                    SectionPos.sectionToBlockCoord(SectionPos.x(p.node())), SectionPos.sectionToBlockCoord(
                            SectionPos.y(p.node())),
                    SectionPos.sectionToBlockCoord(SectionPos.z(p.node()))));
            if (section == null || section.getSectionNode() != p.node()) continue;
            CACHE.accept(section, p.node(), p.sequence(), p.mesh(), now);
        }
        // Reconciling after the publications drops cache entries whose section now holds a
        // different node.
        CACHE.reconcile(section -> ((SectionRenderDispatcher.RenderSection) section).getSectionNode());
    }

    /** Near sections first; they are the ones on screen the sooner. */
    private static void upload(Vec3 camera) {
        long[] keys = CACHE.takeDirty();
        if (keys.length == 0) return;
        long start = System.nanoTime();
        double[] distance = new double[keys.length];
        Integer[] rank = new Integer[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rank[i] = i;
            // Keys are sorted by the squared distance from the camera to the centre of each
            // 64-block region; only the order is used, so no square root is taken.
            double dx = SectionPos.x(keys[i]) * 64 + 32 - camera.x;
            double dy = SectionPos.y(keys[i]) * 64 + 32 - camera.y;
            double dz = SectionPos.z(keys[i]) * 64 + 32 - camera.z;
            distance[i] = dx * dx + dy * dy + dz * dz;
        }
        Arrays.sort(rank, (a, b) -> Double.compare(distance[a], distance[b]));

        long spent = 0;
        GpuDevice device = RenderSystem.getDevice();
        for (int r : rank) {
            long key = keys[r];
            // The budget is checked before each upload, so one large region can push a frame past
            // 6 MiB. The first region is always uploaded, so progress never stalls.
            if (spent > UPLOAD_BUDGET) {
                // Over budget: the section stays dirty and waits.
                CACHE.dirty().add(key);
                continue;
            }
            // The old region is retired even when the new pack is empty, which removes a section
            // that has lost all its water.
            GpuRegion old = GPU.remove(key);
            if (old != null) retire(old);
            SurfaceCache.Packed packed = CACHE.pack(key);
            if (packed == null || packed.indexCount() == 0) continue;

            GpuBuffer vertices = device.createBuffer(() -> "Hard Hoof water surface",
                    32, packed.vertices());
            GpuBuffer indices = device.createBuffer(() -> "Hard Hoof water surface indices",
                    64, packed.indices());
            long bytes = packed.vertices().capacity() + packed.indices().capacity();
            // The box is padded by one block sideways and 1.5 vertically, so the frustum test
            // still passes for waves that rise above or sink below the captured Y range.
            AABB box = new AABB(packed.originX() - 1, packed.minY() - 1.5, packed.originZ() - 1,
                    packed.originX() + 64 + 1, packed.maxY() + 1.5, packed.originZ() + 64 + 1);
            GPU.put(key, new GpuRegion(vertices, indices,
                    packed.shortIndices() ? IndexType.SHORT : IndexType.INT, packed.indexCount(),
                    packed.originX(), packed.originY(), packed.originZ(), box, bytes));
            gpuBytes += bytes;
            spent += bytes;
            uploads++;
        }
        uploadBytes += spent;
        uploadNanos += System.nanoTime() - start;
    }

    /** Writes time, camera, light, the swell field, ripples and the sea-state grid. */
    private static void writeSwell(ByteBuffer out, ClientLevel level, Vec3 camera,
            LevelRenderState state, float now, float scale) {
        double ticks = state.gameTime + (double) state.worldPartialTicks;
        double time = ticks / 20.0;
        // Positions are taken relative to a 256-block anchor, so the floats stay small far from
        // the origin. For example, camera x 1000.5 gives anchor 768 and local 232.5.
        double anchorX = Math.floor(camera.x / 256.0) * 256.0;
        double anchorZ = Math.floor(camera.z / 256.0) * 256.0;
        boolean submerged = state.cameraRenderState.fogType == FogType.WATER;

        // Only the fractional part of the flow cycle is sent. At 10 s of time, 10 / 4 = 2.5 gives
        // a phase of 0.5.
        double cycle = time / FLOW_CYCLE;
        // The write order must match the WaterSwell block layout in the shader; a padding float
        // keeps every row four floats wide.
        out.putFloat((float) now)
                .putFloat(scale)
                .putFloat((float) (cycle - Math.floor(cycle)))
                .putFloat(submerged ? 1f : 0f);
        // Camera position relative to the anchor.
        out.putFloat((float) (camera.x - anchorX)).putFloat(0f)
                .putFloat((float) (camera.z - anchorZ)).putFloat(0f);

        // Sun direction and strength; only overworld skies have a sun, and
        // rain dims it.
        SkyRenderState sky = state.skyRenderState;
        float sx = 0f;
        float height = 1f;
        float disc = 0f;
        float moon = 0f;
        if (sky.skybox == DimensionType.Skybox.OVERWORLD) {
            sx = (float) -Math.sin(sky.sunAngle);
            height = (float) Math.cos(sky.sunAngle);
            float rain = Math.clamp(sky.rainBrightness, 0f, 1f);
            disc = (float) SwellShore.smoothstep(-0.05, 0.2, height) * rain;
            // A fainter moon, rising as the sun sets.
            moon = (float)
                    SwellShore.smoothstep(0.05, -0.2, height) * 0.35f * rain;
        }
        out.putFloat(sx).putFloat(height).putFloat(0f).putFloat(disc);
        // Sky colour, with a fallback when none is set.
        Vector3fc tint = sky.skyColor;
        if (tint == null) out.putFloat(0.5f).putFloat(0.65f).putFloat(0.9f);
        else out.putFloat(tint.x()).putFloat(tint.y()).putFloat(tint.z());
        out.putFloat(moon);

        // The sea grid, SEA_SIDE cells across, centred on the camera's cell.
        int cellX = (int) Math.floor(camera.x / 256.0 - 0.5) - SEA_SIDE / 2;
        int cellZ = (int) Math.floor(camera.z / 256.0 - 0.5) - SEA_SIDE / 2;
        out.putFloat((float) (camera.x / 256.0 - 0.5 - cellX))
                .putFloat((float) (camera.z / 256.0 - 0.5 - cellZ))
                .putFloat(1f / 256f)
                .putFloat((float) SEA_SIDE);
        SwellField.Table table = PortalSea.table(level);
        SwellField.write(out, table, anchorX, anchorZ, time);
        SwellRipples.write(out, anchorX, anchorZ, time);
        // Sea-state amplitudes for every cell of the grid.
        for (int j = 0; j < SEA_SIDE; j++)
            for (int i = 0; i < SEA_SIDE; i++)
                for (float at : SeaStates.texelAmplitudes(
                        level, cellX + i, cellZ + j, ticks, table))
                    out.putFloat(at);
    }

    /** The hulls, nearest first when there are more than fit. */
    private static void writeBoats(ByteBuffer out, ClientLevel level, Vec3 camera, float partialTicks) {
        List<AbstractBoat> boats = new ArrayList<>(level.getEntitiesOfClass(AbstractBoat.class,
                new AABB(camera.x - 48, camera.y - 24, camera.z - 48, camera.x + 48, camera.y + 24,
                        camera.z + 48)));
        // The list is sorted only when it has more than BOATS hulls; otherwise the order does not
        // matter, since every hull is written.
        if (boats.size() > BOATS) boats.sort((a, b) -> Double.compare(a.distanceToSqr(camera),
                b.distanceToSqr(camera)));
        for (int i = 0; i < BOATS; i++) {
            // Empty slots are zero-filled, including the w flag, so the shader can skip them and
            // the block layout stays fixed.
            if (i >= boats.size()) {
                out.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
                out.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
                continue;
            }
            AbstractBoat boat = boats.get(i);
            Vec3 at = boat.getPosition(partialTicks);
            double yaw = Math.toRadians(boat.getYRot(partialTicks));
            out.putFloat((float) (at.x - camera.x)).putFloat((float) (at.y - camera.y))
                    .putFloat((float) (at.z - camera.z)).putFloat(1f);
            // Heading, then the hull constants.
            out.putFloat((float) -Math.sin(yaw)).putFloat((float) Math.cos(yaw))
                    .putFloat(0.95f)
                    .putFloat(0.62f);
        }
    }

    /** Compiled form, or {@code null} when the pipeline cannot be compiled. */
    private static @Nullable CompiledRenderPipeline compiled(RenderPipeline pipeline) {
        try {
            // Both a null result and a thrown error count as a failed compile.
            return RenderSystem.getCompiledPipelineNullable(pipeline);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void draw(RenderLevelStageEvent event, RenderPass pass, RenderPipeline requested) {
        Minecraft mc = Minecraft.getInstance();
        MappableRingBuffer swell = ubo;
        if (!drawThisFrame || broken || swell == null) return;
        // Only the main level renderer, for the level the caches were built for.
        if (event.getLevelRenderer() != mc.levelRenderer || cachedLevel != mc.level) return;
        CompiledRenderPipeline pipeline = compiled(requested);
        if (pipeline == null) {
            // A failed compile at draw time turns the surface off until the next reload; the next
            // prepare then switches capture off and rebuilds the vanilla meshes.
            broken = true;
            MelneVexPortals.LOGGER.warn("Hard Hoof water surface could not compile {}; "
                    + "vanilla water tops are drawn until resources reload", requested.getLocation());
            return;
        }

        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        var frustum = event.getLevelRenderState().cameraRenderState.cullFrustum;
        // Transforms are shared between the opaque pass and the OIT passes within one frame, and
        // are rewritten once per frame.
        if (transformFrame != frame) {
            transformFrame = frame;
            TRANSFORMS.clear();
        }
        Matrix4f modelView = new Matrix4f(event.getModelViewMatrix());

        pass.pushDebugGroup(() -> "Hard Hoof water surface");
        try {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
            GpuBufferSlice fog = RenderSystem.getShaderFog();
            if (projection != null) pass.setUniform("Projection", projection);
            if (fog != null) pass.setUniform("Fog", fog);
            pass.setUniform("Sampler2", mc.gameRenderer.lightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.setUniform("WaterSwell", swell.currentBuffer());

            for (var entry : GPU.long2ObjectEntrySet()) {
                GpuRegion region = entry.getValue();
                if (!frustum.isVisible(region.box())) continue;
                GpuBufferSlice transform = TRANSFORMS.get(entry.getLongKey());
                if (transform == null) {
                    // The offset from the camera is computed in double before narrowing to float,
                    // which keeps vertex positions precise far from the world origin.
                    transform = RenderSystem.getDynamicUniforms().writeTransform(modelView,
                            new Vector4f(1, 1, 1, 1),
                            new Vector3f((float) (region.originX() - camera.x),
                                    (float) (region.originY() - camera.y),
                                    (float) (region.originZ() - camera.z)),
                            new Matrix4f());
                    TRANSFORMS.put(entry.getLongKey(), transform);
                }
                pass.setUniform("DynamicTransforms", transform);
                pass.setVertexBuffer(0, region.vertices().slice());
                pass.setIndexBuffer(region.indices(), region.type());
                pass.drawIndexed(region.indexCount(), 1, 0, 0, 0);
            }
        } finally {
            pass.popDebugGroup();
        }
    }

    /** One-line summary for the stats readout. */
    public static String summary() {
        return String.format(Locale.ROOT,
                "water surface: %s, %d sections in %d regions, %.1f MiB on the GPU, " +
                        "%d builds (%.2f ms mean), %d uploads (%.2f ms mean)",
                SurfaceCapture.enabled ? "on" : broken ? "off (shader failed)" : "off",
                CACHE.sections(), GPU.size(), gpuBytes / 1048576.0,
                publications, publications == 0 ? 0 : buildNanos / 1e6 / publications,
                uploads, uploads == 0 ? 0 : uploadNanos / 1e6 / uploads);
    }
}
