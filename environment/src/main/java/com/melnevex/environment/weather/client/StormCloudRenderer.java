/*
 * Draws the storm cloud field in place of vanilla clouds, with work split across each frame's
 * render events. extract runs on the client thread: it samples the weather into a grid, meshes it
 * on a background executor, and publishes the newest finished field into the level render state.
 * prepare then uploads that field's solid and rain meshes to GPU buffers once per new field. draw
 * and drawRain issue indexed draws only when prepare marked the frame ready and the field is the
 * one uploaded. Replaced buffers wait three frames before closing. Any runtime failure latches
 * broken and clears all state until resources reload.
 */
package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.CustomCloudsRenderer;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.resources.VanillaClientListeners;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public final class StormCloudRenderer implements CustomCloudsRenderer {
  /**
   * This one instance is assigned as the render state's custom clouds renderer on every frame that
   * extract accepts.
   */
  private static final StormCloudRenderer INSTANCE = new StormCloudRenderer();
  /**
   * extract publishes the field under this key, and prepare, draw and drawRain read it back from
   * the same level render state.
   */
  private static final ContextKey<StormCloudField.Field> FIELD =
      new ContextKey<>(StormCloudPipelines.id("storm_cloud_field"));

  /**
   * Half a second; a field at least this old is resampled.
   */
  private static final long UPDATE_NANOS = 500_000_000L;
  /**
   * Four ints per vertex, so each quad in the mesh arrays takes 16 ints.
   */
  private static final int VERTEX_BYTES = 16;

  /**
   * Compared by reference. A different weather object invalidates both current and a pending
   * result.
   */
  private static @Nullable WeatherState sampledWeather;
  /**
   * The newest finished field for sampledWeather; it may be null during the first frames or after
   * the weather changes.
   */
  private static StormCloudField.@Nullable Field current;
  /**
   * The field whose meshes are now in SOLID and RAIN. The draw methods compare against it by
   * identity.
   */
  private static StormCloudField.@Nullable Field uploaded;
  /**
   * At most one mesh job is in flight, and no new sample starts until it is harvested.
   */
  private static @Nullable CompletableFuture<StormCloudField.Field> pending;
  private record Retired(GpuBuffer buffer, long frame) {}

  /**
   * Holds the GPU buffers for one mesh. Both buffers stay null when that mesh had zero quads.
   */
  private static final class Upload {
    @Nullable GpuBuffer vertices;
    @Nullable GpuBuffer indices;
    int indexCount;

    /**
     * An empty mesh leaves the buffers null, so its draw is skipped.
     */
    boolean drawable() {
      return vertices != null && indices != null && indexCount > 0;
    }
  }

  private static final Upload SOLID = new Upload();
  private static final Upload RAIN = new Upload();
  /// Replaced buffers, closed three frames after they were retired.
  private static final List<Retired> RETIRED = new ArrayList<>();

  /**
   * System.nanoTime() at the moment the last job was scheduled.
   */
  private static long sampledAt;
  /**
   * Counts prepare calls and is used to measure the age of retired buffers.
   */
  private static long frame;
  /**
   * The radius, height and ground of the last sample. extract compares them to detect setting or
   * level changes.
   */
  private static double sampledRadius;
  private static float sampledHeight;
  private static float sampledGround;
  /**
   * Latched by fail(); only the reload listener clears it.
   */
  private static boolean broken;
  /**
   * Reset at the start of every prepare, so drawing needs this frame's prepare to succeed.
   */
  private static boolean ready;

  private StormCloudRenderer() {}

  /**
   * The reload listener depends on the vanilla shader listener, so it runs after shaders reload
   * and then resets every failure flag.
   */
  public static void init(IEventBus modBus) {
    modBus.addListener(StormCloudPipelines::register);
    modBus.addListener((AddClientReloadListenersEvent event) -> {
      var id = StormCloudPipelines.id("storm_cloud_pipelines");
      event.addListener(id, (ResourceManagerReloadListener) resources -> {
        StormCloudPipelines.missing = false;
        StormCloudPipelines.rainMissing = false;
        broken = false;
        clear();
      });
      event.addDependency(VanillaClientListeners.SHADERS, id);
    });
    NeoForge.EVENT_BUS.addListener(StormCloudRenderer::extract);
    NeoForge.EVENT_BUS.addListener((PrepareRenderBuffersEvent event) -> prepare(event));
    NeoForge.EVENT_BUS.addListener(StormCloudRenderer::draw);
    NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterCloudsOpaque event) ->
        drawRain(event, event.getRenderPass(), StormCloudPipelines.RAIN));
    NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterCloudsOitStage event) ->
        drawRain(event, event.getRenderPass(), StormCloudPipelines.RAIN_OIT.getPipeline(event.getOitStage())));
    NeoForge.EVENT_BUS.addListener(StormCloudRenderer::fog);
    // Logging out drops the field, the job and the buffers, so the next level starts from nothing.
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
  }

  /// Storm clouds render for every cloud setting except OFF, while the level has client weather.
  public static boolean active() {
    var minecraft = Minecraft.getInstance();
    return !broken
        && !StormCloudPipelines.missing
        && minecraft.level != null
        && minecraft.options.getCloudStatus() != CloudStatus.OFF
        && LocalWeathers.view(minecraft.level) instanceof ClientWeather;
  }

  private static double radius() {
    // For example, 64 chunks gives 6144·64/128 = 3072, 16 chunks gives 768 and is clamped to 1024,
    // and 200 chunks is clamped to 6144.
    return StormCloudField.radius(Minecraft.getInstance().options.cloudRange().get());
  }

  /// Extends the far plane to cover the cloud field while storm clouds are active.
  public static float farPlane(float vanilla) {
    // With a radius of 3072, the far plane becomes at least 3584.
    return active() ? Math.max(vanilla, (float) radius() + 512.0f) : vanilla;
  }

  private static void extract(ExtractLevelRenderStateEvent event) {
    var minecraft = Minecraft.getInstance();
    // Work is done only for the main level and camera, and a cloud color with zero alpha means
    // nothing is drawn.
    if (event.getLevel() != minecraft.level
        || event.getCamera() != minecraft.gameRenderer.mainCamera()
        || !active()
        || ARGB.alpha(event.getRenderState().cloudColor) == 0) {
      return;
    }
    // If another custom renderer already claimed this frame, it is left in place.
    if (event.getRenderState().customCloudsRenderer != null) {
      return;
    }
    var view = LocalWeathers.view(event.getLevel());
    if (view == null) {
      return;
    }

    var state = event.getRenderState();
    var weather = view.state();
    var camera = state.cameraRenderState.pos;
    var now = System.nanoTime();
    try {
      // join() cannot block once isDone() is true, but a failed job throws a RuntimeException,
      // which fail() handles below. A result sampled from older weather is dropped.
      if (pending != null && pending.isDone()) {
        var built = pending.join();
        pending = null;
        if (sampledWeather == weather) {
          current = built;
        }
      }
      // When the weather object changes, the old field is withdrawn even before a new one is
      // built.
      if (sampledWeather != weather) {
        current = null;
      }
      double radius = radius();
      float height = state.cloudHeight;
      // The ground is measured relative to the cloud layer. For example, sea level 63 and height
      // 192.33 give -129.33.
      float ground = minecraft.level.getSeaLevel() - height;
      // A resample is due when there is no field, the sample is 0.5 s old, the camera is more than
      // 128 blocks from the sampled point on either periodic axis, or the radius, height or ground
      // has changed.
      var behindWeatherThickness = current == null
          || now - sampledAt >= UPDATE_NANOS
          || StormCloudField.stale(current, camera.x, camera.z)
          || radius != sampledRadius
          || height != sampledHeight
          || ground != sampledGround;
      // While a job is pending no new one starts, and the existing current field keeps rendering.
      if (behindWeatherThickness && pending == null) {
        // Sample on the client thread, then mesh the snapshot in the background.
        var grid = StormCloudField.sample(weather, camera.x, camera.z, radius, height, ground);
        pending = CompletableFuture.supplyAsync(
            () -> StormCloudField.mesh(grid, camera.x, camera.z),
            Util.backgroundExecutor());
        // These values are recorded when the job is scheduled, so staleness is measured from the
        // sample time and not from when meshing finishes.
        sampledWeather = weather;
        sampledAt = now;
        sampledRadius = radius;
        sampledHeight = height;
        sampledGround = ground;
      }
      // Without a field the slot is still claimed, and the draw methods find no field and draw
      // nothing.
      if (current != null) {
        state.setRenderData(FIELD, current);
      }
      state.customCloudsRenderer = INSTANCE;
    } catch (RuntimeException ex) {
      fail(ex);
    }
  }

  /// Closes expired buffers and uploads the current field before the frame draws.
  private static void prepare(PrepareRenderBuffersEvent event) {
    if (event.getLevelRenderer() != Minecraft.getInstance().levelRenderer) {
      return;
    }
    // The counter is incremented before pruning, so ages include this frame.
    frame += 1;
    RETIRED.removeIf(retired -> {
      // A buffer retired at frame 10 is closed in the prepare where frame reaches 13.
      if (frame - retired.frame < 3) {
        return false;
      }
      retired.buffer.close();
      return true;
    });
    ready = false;
    var field = event.getLevelRenderState().getRenderData(FIELD);
    // Buffers are released when nothing is published or the renderer has failed.
    if (field == null || broken) {
      if (uploaded != null) {
        retire();
      }
      return;
    }
    // The pipeline must compile before anything is uploaded.
    try {
      // A null here means the missing flag is set, so active() turns false from the next frame.
      if (StormCloudPipelines.compiled() == null) {
        return;
      }
      // The same field object seen across several frames is uploaded only once.
      if (uploaded != field) {
        upload(field);
      }
      ready = true;
    } catch (RuntimeException ex) {
      fail(ex);
    }
  }

  private static void upload(StormCloudField.Field field) {
    // Old buffers are retired rather than closed right away.
    retire();
    var mesh = field.mesh();
    upload(SOLID, mesh.solid(), mesh.solidQuads(), "Hard Hoof storm clouds");
    upload(RAIN, mesh.rain(), mesh.rainQuads(), "Hard Hoof rain shafts");
    // Recorded after both uploads, so a throw in either leaves uploaded null.
    uploaded = field;
  }

  private static void upload(Upload target, int[] data, int quads, String name) {
    // Zero quads leaves the target as retire() cleared it, so drawable() is false.
    if (quads == 0) {
      return;
    }
    // For example, 100 quads need 100·4·16 = 6400 vertex bytes and 100·6·4 = 2400 index bytes.
    var vertexData = MemoryUtil.memAlloc(quads * 4 * VERTEX_BYTES);
    var indexData = MemoryUtil.memAlloc(quads * 6 * Integer.BYTES);
    try {
      // data must hold at least quads·16 ints.
      vertexData.asIntBuffer().put(data, 0, quads * 16);
      var indices = indexData.asIntBuffer();
      // v is the first vertex of quad q, so quad 1 gives the indices 4,5,6 and 4,6,7.
      for (int v = 0, q = 0; q < quads; q++, v += 4) {
        // Two triangles per quad.
        indices.put(v).put(v + 1).put(v + 2)
            .put(v).put(v + 2).put(v + 3);
      }
      var device = RenderSystem.getDevice();
      target.vertices = device.createBuffer(
          () -> name + " vertices",
          GpuBuffer.USAGE_VERTEX,
          vertexData);
      target.indices = device.createBuffer(
          () -> name + " indices",
          GpuBuffer.USAGE_INDEX,
          indexData);
      // Set only after both buffers are created.
      target.indexCount = quads * 6;
    } finally {
      MemoryUtil.memFree(vertexData);
      MemoryUtil.memFree(indexData);
    }
  }

  private static GpuBufferSlice transform(
      LevelRenderState state,
      Matrix4fc modelView,
      StormCloudField.Field field) {
    var camera = state.cameraRenderState.pos;
    // The mesh is built relative to the field origin. X and Z take the shortest periodic
    // difference to the camera, so the tiled field follows the camera across wrap boundaries.
    var offset = new Vector3f(
        (float) StormCloudField.offset(field.originX(), camera.x, field.width()),
        (float) (state.cloudHeight - camera.y),
        (float) StormCloudField.offset(field.originZ(), camera.z, field.depth()));
    int color = state.cloudColor;
    // Tint by the vanilla cloud color.
    var modulator = new Vector4f(ARGB.red(color) / 255f, ARGB.green(color) / 255f, ARGB.blue(color) / 255f, 1f);
    // A copy of the model view is passed in, with an identity matrix as the last argument.
    return RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(modelView), modulator, offset, new Matrix4f());
  }

  private static void draw(RenderLevelStageEvent.AfterOpaqueFeatures event) {
    if (event.getLevelRenderer() != Minecraft.getInstance().levelRenderer) {
      return;
    }
    var state = event.getLevelRenderState();
    var field = state.getRenderData(FIELD);
    // The field must match the uploaded one and prepare must have set ready this frame, or else
    // the buffers could belong to another field.
    if (!ready || broken || field == null || field != uploaded || !SOLID.drawable()) {
      return;
    }
    var pipeline = StormCloudPipelines.compiled();
    if (pipeline == null) {
      return;
    }
    var pass = event.getRenderPass();
    pass.pushDebugGroup(() -> "Hard Hoof storm clouds");
    try {
      pass.setPipeline(pipeline);
      bind(pass, transform(state, event.getModelViewMatrix(), field));
      pass.setVertexBuffer(0, SOLID.vertices.slice());
      pass.setIndexBuffer(SOLID.indices, IndexType.INT);
      pass.drawIndexed(SOLID.indexCount, 1, 0, 0, 0);
    } catch (RuntimeException ex) {
      fail(ex);
    } finally {
      pass.popDebugGroup();
    }
  }

  /**
   * Serves both the plain translucent stage and each OIT stage, with the pipeline passed in by the
   * caller.
   */
  private static void drawRain(RenderLevelStageEvent event, RenderPass pass, RenderPipeline requested) {
    if (event.getLevelRenderer() != Minecraft.getInstance().levelRenderer) {
      return;
    }
    var state = event.getLevelRenderState();
    var field = state.getRenderData(FIELD);
    if (!ready || broken || field == null || field != uploaded || !RAIN.drawable()) {
      return;
    }
    // A failure in any requested rain pipeline latches rainMissing, which hides rain in every
    // stage.
    var pipeline = StormCloudPipelines.rain(requested);
    if (pipeline == null) {
      return;
    }
    pass.pushDebugGroup(() -> "Hard Hoof rain shafts");
    try {
      pass.setPipeline(pipeline);
      RenderSystem.bindDefaultUniforms(pass);
      bind(pass, transform(state, event.getModelViewMatrix(), field));
      pass.setVertexBuffer(0, RAIN.vertices.slice());
      pass.setIndexBuffer(RAIN.indices, IndexType.INT);
      pass.drawIndexed(RAIN.indexCount, 1, 0, 0, 0);
    } catch (RuntimeException ex) {
      fail(ex);
    } finally {
      pass.popDebugGroup();
    }
  }

  /**
   * Projection and fog are set only when RenderSystem has them, while the transform is always set.
   */
  private static void bind(RenderPass pass, GpuBufferSlice transform) {
    var projection = RenderSystem.getProjectionMatrixBuffer();
    var fog = RenderSystem.getShaderFog();
    if (projection != null) {
      pass.setUniform("Projection", projection);
    }
    if (fog != null) {
      pass.setUniform("Fog", fog);
    }
    pass.setUniform("DynamicTransforms", transform);
  }

  private static void fog(ViewportEvent.RenderFog event) {
    var minecraft = Minecraft.getInstance();
    // Fog is set only for the main camera in atmospheric fog, and not while the boss overlay asks
    // for world fog.
    if (!active()
        || event.getCamera() != minecraft.gameRenderer.mainCamera()
        || !(event.getEnvironment() instanceof AtmosphericFogEnvironment)
        || minecraft.gui.hud.getBossOverlay().shouldCreateWorldFog()) {
      return;
    }
    // The cloud fog end never exceeds the cloud field radius.
    float limit = event.getCamera().attributeProbe()
        .getValue(EnvironmentAttributes.CLOUD_FOG_END_DISTANCE, event.getPartialTick());
    // For example, a radius of 6144 and a limit of 1024 give 3072, and any limit of 2048 or more
    // gives the full radius.
    float end = (float) radius() * Math.min(1f, limit / 2_048f);
    // Whiteout pulls the cloud fog end closer.
    float whiteout = ClientWeather.whiteout(minecraft.level, event.getPartialTick());
    // Weak whiteout below 0.002 leaves the end unchanged.
    if (whiteout > 0.002f) {
      end = WeatherLook.fogEnd(whiteout, end);
    }
    event.getFogData().cloudEnd = end;
  }

  @Override
  public boolean renderClouds(
      LevelRenderState state,
      CloudStatus setting,
      Matrix4fc modelView,
      RenderPass pass) {
    // Returns whether the renderer is still usable; the actual drawing happens in the stage event
    // listeners.
    return !broken && !StormCloudPipelines.missing;
  }

  @Override
  public boolean renderCloudsOit(
      LevelRenderState state,
      CloudStatus setting,
      Matrix4fc modelView,
      OitStage stage,
      GpuTextureView depth,
      OitRenderPassProvider.Parameters light) {
    // Gives the same answer as renderClouds for the OIT path.
    return !broken && !StormCloudPipelines.missing;
  }

  /**
   * Stamps both meshes' buffers with the current frame for a delayed close. Clearing uploaded
   * makes the next prepare upload again.
   */
  private static void retire() {
    for (var upload : new Upload[] {SOLID, RAIN}) {
      if (upload.vertices != null) {
        RETIRED.add(new Retired(upload.vertices, frame));
      }
      if (upload.indices != null) {
        RETIRED.add(new Retired(upload.indices, frame));
      }
      upload.indices = null;
      upload.vertices = null;
      upload.indexCount = 0;
    }
    uploaded = null;
  }

  private static void clear() {
    retire();
    current = null;
    // The old job is not cancelled, and its result is never read once pending is null.
    pending = null;
    sampledWeather = null;
    sampledAt = 0;
    ready = false;
  }

  private static void fail(Throwable error) {
    // The warning is logged only on the first failure, and every failure clears state again.
    if (!broken) {
      LogUtils.getLogger()
          .warn("Hard Hoof: storm clouds failed; using vanilla clouds until resources reload", error);
    }
    broken = true;
    clear();
  }
}
