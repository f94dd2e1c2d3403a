package com.melnevex.portals.client.space.sky;

import com.melnevex.portals.client.PortalRenderScope;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Draws the space sky for overworld-type skyboxes: vanilla's sky scaled by the frame's vanilla share,
    then the starfield, the suns, the bodies and any extra drawables. */
final class SpaceSkyRenderer implements CustomSkyboxRenderer {
    static final SpaceSkyRenderer INSTANCE = new SpaceSkyRenderer();

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final record Retired(GpuBuffer buffer, long frame) {}
    /// One queued draw: either a body's `pipeline` and `transform`, or an `extra` with both of those
    /// null. `distance` orders the two kinds together.
    private static final record Draw(
        @Nullable CompiledRenderPipeline pipeline,
        @Nullable GpuBufferSlice transform,
        @Nullable SkyDrawable extra,
        double distance
    ) {}

    /** Frames a replaced buffer is held before it is closed, since a frame in flight may still draw
        from it. */
    private static final int RETIRE_FRAMES = 3;

    private @Nullable GpuBuffer stars;
    private @Nullable GpuBuffer quad;
    private long starSeed;
    private int starVertices;
    /** Replaced buffers waiting out {@link #RETIRE_FRAMES} before they are closed. */
    private final List<Retired> retired = new ArrayList<>();
    private long frame;
    /** Set once anything has thrown; cleared by {@link #reloaded}. */
    private boolean broken;

    private SpaceSkyRenderer() {}

    /** Clears the failure flag, so the sky is tried again after a resource reload. */
    void reloaded() {
        broken = false;
    }

    /** Closes retired buffers that have aged out, builds the quad, rebuilds the stars when the seed
        changes, and prepares the extra drawables. */
    void prepare(@Nullable SkyFrame sky) {
        frame++;
        // A retired buffer is closed once at least RETIRE_FRAMES prepares have passed since it was
        // retired; one retired at frame 10 is closed during the prepare that makes frame 13.
        retired.removeIf(r -> {
            if (frame - r.frame() < RETIRE_FRAMES) return false;
            r.buffer().close();
            return true;
        });
        // Aged-out buffers are still released when there is no frame or the sky is broken, so
        // nothing queued is held forever.
        if (sky == null || broken) return;

        try {
            if (quad == null) quad = quad();
            if (stars == null || starSeed != sky.starSeed()) {
                // Retired rather than closed now: the frame in flight may still draw from it.
                if (stars != null) retired.add(new Retired(stars, frame));
                // Cleared before generating, so if generation throws, renderSky sees no stars and
                // falls back rather than drawing a retired buffer.
                stars = null;
                StarField field = StarField.generate(sky.starSeed());
                stars = stars(field);
                // Six vertices per star: two triangles for its square, matching CORNERS.
                starVertices = field.count * 6;
                starSeed = sky.starSeed();
            }
        } catch (RuntimeException e) {
            fail(e);
        }

        // Extras are prepared even when building the quad or stars failed, so they are kept ready
        // for when the sky is drawn again.
        for (SkyDrawable extra : sky.extras()) extra.prepare();
    }

    @Override
    public boolean renderSky(
        final LevelRenderState levelRenderState,
        final SkyRenderState skyRenderState,
        final Matrix4fc modelViewMatrix,
        final GpuBufferSlice fogBuffer
    ) {
        SkyFrame sky = levelRenderState.getRenderData(SpaceSkyClient.FRAME);
        // Returning false hands the sky back to vanilla; this happens whenever there is no frame,
        // a failure was recorded, either buffer is absent or the skybox is not overworld-type.
        if (sky == null || broken || stars == null || quad == null
            || skyRenderState.skybox != DimensionType.Skybox.OVERWORLD) {
            return false;
        }

        CompiledRenderPipeline starPipeline = SpacePipelines.compiled(SpacePipelines.STARS);
        CompiledRenderPipeline sunPipeline = SpacePipelines.compiled(SpacePipelines.SUN);
        CompiledRenderPipeline bodyPipeline = SpacePipelines.compiled(SpacePipelines.BODY);
        // A pipeline that is not yet compiled also hands the frame back to vanilla rather than
        // drawing a partial sky.
        if (starPipeline == null || sunPipeline == null || bodyPipeline == null) return false;

        float share = sky.vanillaShare();
        SkyRenderer vanilla = Minecraft.getInstance().levelRenderer.skyRenderer();
        // With a share of zero vanilla's sky is skipped entirely, not drawn at zero brightness.
        if (share > 0 && vanilla != null) {
            // Vanilla's sky underneath, with its rain and star brightness scaled by the share and
            // restored afterwards.
            float rain = skyRenderState.rainBrightness;
            float starLight = skyRenderState.starBrightness;
            skyRenderState.rainBrightness = rain * share;
            skyRenderState.starBrightness = starLight * share;
            // The finally keeps the shared render state unchanged for later users even if
            // vanilla's render throws.
            try {
                vanilla.render(fogBuffer, skyRenderState);
            } finally {
                skyRenderState.rainBrightness = rain;
                skyRenderState.starBrightness = starLight;
            }
        }

        try {
            draw(sky, starPipeline, sunPipeline, bodyPipeline, modelViewMatrix, fogBuffer);
        } catch (RuntimeException e) {
            fail(e);
        }

        // The sky counts as drawn even when our own pass failed this frame.
        return true;
    }

    private void fail(RuntimeException e) {
        // Only the first failure is logged; later ones just keep the flag set.
        if (!broken) LOGGER.error("Hard Hoof: the space sky failed; vanilla's sky is drawn until resources reload", e);
        broken = true;
    }

    private void draw(
        SkyFrame sky,
        CompiledRenderPipeline starPipeline,
        CompiledRenderPipeline sunPipeline,
        CompiledRenderPipeline bodyPipeline,
        Matrix4fc modelViewMatrix,
        GpuBufferSlice fogBuffer
    ) {
        // Read into locals so the null check holds for the whole pass.
        GpuBuffer field = stars;
        GpuBuffer square = quad;
        if (field == null || square == null) return;

        // A copy, so the per-draw multiplications below leave the global model-view matrix
        // untouched.
        Matrix4f view = RenderSystem.getModelViewMatrixCopy();

        Vector3f noOffset = new Vector3f();
        // Stars at zero brightness get no transform and so no draw call.
        GpuBufferSlice starTransform = sky.starBrightness() > 0
            ? RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(view).mul(sky.starRotation()),
                new Vector4f(1, 1, 1, sky.starBrightness()),
                noOffset,
                starParams(sky.twinkle(), sky.time())
            )
            : null;

        // Bodies and extras are collected first, then sorted together by distance.
        List<Draw> draws = new ArrayList<>(sky.suns().size() + sky.discs().size() + sky.extras().size());
        float light = sky.lightShare();
        // With no light share no suns, discs or extras are queued, even an extra that would draw
        // itself.
        if (light > 0) {
            for (SkyBodies.Star sun : sky.suns()) {
                draws.add(new Draw(sunPipeline, RenderSystem.getDynamicUniforms().writeTransform(
                    new Matrix4f(view).mul(SkyGeometry.billboard(
                        sun.x(), sun.y(), sun.z(), sun.angularRadius(), SUN_REACH)),
                    colour(sun.rgb(), light),
                    noOffset,
                    sunParams()
                ), null, sun.distance()));
            }
            for (SkyDisc disc : sky.discs()) {
                draws.add(new Draw(bodyPipeline, RenderSystem.getDynamicUniforms().writeTransform(
                    new Matrix4f(view).mul(SkyGeometry.billboard(
                        disc.x(), disc.y(), disc.z(), disc.angularRadius(), reach(disc))),
                    colour(disc.rgb(), light),
                    noOffset,
                    bodyParams(disc)
                ), null, disc.distance()));
            }
            for (SkyDrawable extra : sky.extras()) {
                // An extra is drawn only when its beforePass accepts this model-view matrix.
                if (extra.beforePass(modelViewMatrix)) draws.add(new Draw(null, null, extra, extra.distance()));
            }
            // Farthest first, so nearer bodies draw over farther ones.
            draws.sort(Comparator.comparingDouble(Draw::distance).reversed());
        }

        // Nothing to draw means no render pass is opened and the projection is not swapped.
        if (starTransform == null && draws.isEmpty()) return;

        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Perspective projection for this pass; the previous pair is restored if one was swapped.
        GpuBufferSlice swapped = PortalRenderScope.usePerspectiveProjection();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "Hard Hoof space sky",
            target.getColorTextureView(),
            Optional.empty(),
            target.getDepthTextureView(),
            OptionalDouble.empty()
        )) {
            GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
            if (starTransform != null) {
                pass.pushDebugGroup(() -> "Hard Hoof space stars");
                try {
                    pass.setPipeline(starPipeline);
                    // The projection uniform is only bound when the device has a projection
                    // buffer.
                    if (projection != null) pass.setUniform("Projection", projection);
                    pass.setUniform("DynamicTransforms", starTransform);
                    pass.setVertexBuffer(0, field.slice());
                    pass.draw(starVertices, 1, 0, 0);
                } finally {
                    pass.popDebugGroup();
                }
            }
            if (!draws.isEmpty()) {
                pass.pushDebugGroup(() -> "Hard Hoof space bodies");
                try {
                    for (Draw draw : draws) {
                        if (draw.extra() != null) {
                            draw.extra().draw(pass, projection, fogBuffer);
                            continue;
                        }
                        CompiledRenderPipeline pipeline = draw.pipeline();
                        GpuBufferSlice transform = draw.transform();
                        // A body entry missing its pipeline or transform is skipped instead of
                        // drawn with the previous state.
                        if (pipeline == null || transform == null) continue;
                        pass.setPipeline(pipeline);
                        if (projection != null) pass.setUniform("Projection", projection);
                        pass.setUniform("DynamicTransforms", transform);
                        pass.setVertexBuffer(0, square.slice());
                        // Six vertices: the two triangles of the shared quad.
                        pass.draw(6, 1, 0, 0);
                    }
                } finally {
                    pass.popDebugGroup();
                }
            }
        } finally {
            // The projection is restored only when usePerspectiveProjection reported a swap.
            if (swapped != null) PortalRenderScope.restorePair();
        }
    }

    /** The star shader's per-draw parameters: the twinkle amount and the time that drives it. */
    static Matrix4f starParams(float twinkle, float time) {
        // Column 0 carries twinkle then time; every other entry is zero.
        return new Matrix4f().zero().setColumn(0, new Vector4f(twinkle, time, 0, 0));
    }

    /** The sun shader's per-draw parameters: the light direction, the reach of its quad, and its glow
        and limb factors. */
    static Matrix4f sunParams() {
        return new Matrix4f().zero()
            .setColumn(0, new Vector4f(0, 0, 1, 0))
            .setColumn(1, new Vector4f(SUN_REACH, 0, 0, 0))
            .setColumn(3, new Vector4f(SUN_GLOW, SUN_LIMB, 0, 0));
    }

    /** Ambient light floor on a body's unlit side. */
    static final float AMBIENT = 0.02f;

    // How far the sun's quad reaches, as a multiple of its own disc.
    static final float SUN_REACH = 6f;
    /// Glow strength passed to the sun shader.
    static final float SUN_GLOW = .6f;
    /// Limb factor passed to the sun shader.
    static final float SUN_LIMB = .5f;

    /** The inner radius of a ring as a multiple of the planet's own disc. */
    static final float RING_INNER = 1.25f;
    /** The outer radius of that ring. */
    static final float RING_OUTER = 2.25f;
    /** The ring's opacity. */
    static final float RING_OPACITY = .8f;

    /** Margin added to a body's plate past its disc or ring. */
    static final float EDGE = .05f;

    /** How far a sky object's plate reaches from its disc. A ringed body's ring is the long reach; one
        without is touched only by its own edge. */
    static float reach(SkyBodies.Body body) {
        return reach(SkyDisc.of(body));
    }

    static float reach(SkyDisc disc) {
        // A disc without a ring reaches 1.05 of its own radius; a ringed one reaches 2.3, covering
        // the ring's outer edge at 2.25.
        return (disc.ringed() ? RING_OUTER : 1) + EDGE;
    }

    /** The body shader's per-draw parameters: where each light points, how far each reaches, the ring, and an
        ambient floor so the night side is dark rather than absent. */
    static Matrix4f bodyParams(SkyBodies.Body body) {
        return bodyParams(SkyDisc.of(body));
    }

    /** The same parameters for a disc. */
    static Matrix4f bodyParams(SkyDisc disc) {
        // The ring direction stays zero for a body with no ring, and its inner, outer and opacity
        // are then zero too.
        double[] sun = new double[3];
        double[] ring = new double[3];
        SkyGeometry.quadLight(disc.x(), disc.y(), disc.z(), disc.sunX(), disc.sunY(), disc.sunZ(), sun);
        float inner = 0, outer = 0, opacity = 0;
        // The ring-only flag rides in the last column.
        double[] normal = disc.ring();
        if (normal != null) {
            SkyGeometry.quadLight(disc.x(), disc.y(), disc.z(), normal[0], normal[1], normal[2], ring);
            inner = RING_INNER;
            outer = RING_OUTER;
            opacity = RING_OPACITY;
        }
        // Column 0's fourth entry is always 1, column 1 carries the reach, ring radii and ambient
        // floor, column 2 the ring direction and opacity.
        return new Matrix4f().zero()
            .setColumn(0, new Vector4f((float) sun[0], (float) sun[1], (float) sun[2], 1))
            .setColumn(1, new Vector4f(reach(disc), inner, outer, AMBIENT))
            .setColumn(2, new Vector4f((float) ring[0], (float) ring[1], (float) ring[2], opacity))
            .setColumn(3, new Vector4f(0, 0, disc.ringOnly() ? 1 : 0, 0));
    }

    private static Vector4f colour(int rgb, float alpha) {
        // Unpacks 0xRRGGBB to 0-1 channels; 0xFF8000 gives (1, 0.502, 0).
        return new Vector4f(
            ((rgb >> 16) & 0xff) / 255f,
            ((rgb >> 8) & 0xff) / 255f,
            (rgb & 0xff) / 255f,
            alpha
        );
    }

    private static GpuBuffer quad() {
        // Exactly six POSITION vertices; the buffer is sized so nothing more fits.
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(6 * DefaultVertexFormat.POSITION.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION);
            for (int k = 0; k < 6; k++) builder.addVertex(StarField.CORNERS[2*k], StarField.CORNERS[2*k + 1], 0f);
            try (MeshData mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Hard Hoof space sky quad", 32, mesh.vertexBuffer());
            }
        }
    }

    private static GpuBuffer stars(StarField field) {
        int vertices = field.count * 6;
        // Sized exactly for six vertices per star; a count of zero gives an empty buffer.
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(vertices * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Scratch for one corner's position.
            float[] at = new float[3];
            int r, g, b;
            for (int i = 0; i < field.count; i++) {
                // Channels are at most one after StarColour's scaling, so these stay within 0-255.
                r = Math.round(field.red[i] * 255);
                g = Math.round(field.green[i] * 255);
                b = Math.round(field.blue[i] * 255);
                for (int k = 0; k < 6; k++) {
                    // Corners are placed 100 units out along the star's direction.
                    field.corner(i, k, 100f, at);
                    // Intensity and phase ride through the texture coordinates: brightness on the first,
                    // the twinkle phase on the second.
                    builder.addVertex(at[0], at[1], at[2])
                        .setUv(field.intensity[i], field.phase[i])
                        .setColor(r, g, b, 255);
                }
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Hard Hoof space sky stars", 32, mesh.vertexBuffer());
            }
        }
    }
}
