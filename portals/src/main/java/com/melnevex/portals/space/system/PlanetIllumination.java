/*
 * Builds the sunlight scenes that SolarLight asks for, one level at a time. On the server, capture
 * works out the level's body, catalogue, checkpoint and surface frame, then passes them to that
 * level's Cache. The Cache builds a StellarIllumination scene of emitting stars and shadow-casting
 * bodies, and rebuilds it only when an input changes. A SurfaceScene then maps surface coordinates
 * into system space to sample flux and the direction of the primary. Levels that are not server
 * levels go to whatever provider installClient last stored, or get null when none is stored.
 */
package com.melnevex.portals.space.system;

import com.melnevex.core.space.celestial.StellarIllumination;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.time.SolarLight;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.SpaceWorlds;
import com.melnevex.portals.space.free.SystemState;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class PlanetIllumination {
  /**
   * The standard solar constant: the Sun's mean irradiance at one astronomical unit, in watts per
   * square metre.
   */
  public static final double SOLAR_CONSTANT_WM2 = 1361.0;
  /**
   * Keys are held weakly, so a cache is dropped once its level is unreachable. WeakHashMap is not
   * thread-safe, so the lookup below holds its monitor.
   */
  private static final Map<Level, Cache> SERVER_CACHE = new WeakHashMap<>();
  /**
   * Volatile, so a provider set on one thread is seen when capture runs on another.
   */
  private static volatile SolarLight.@Nullable Provider client;

  private PlanetIllumination() {}

  public static void install() {
    SolarLight.install(PlanetIllumination::capture);
  }

  public static void installClient(SolarLight.@Nullable Provider provider) {
    client = provider;
  }

  /**
   * Returns null when the world is not numerical or the level is not a body. Returns PENDING when
   * the level is a body but the catalogue, the checkpoint or a physical frame is not ready yet.
   */
  private static SolarLight.@Nullable Scene capture(Level level) {
    if (level instanceof ServerLevel serverLevel) {
      MinecraftServer server = serverLevel.getServer();
      if (!CelestialEngine.numericalWorld(server)) return null;
      String bodyId = SpaceWorlds.get().bodyOf(serverLevel);
      if (bodyId == null) return null;
      StarSystem system = CelestialEngine.catalogue(server, 0);
      SystemSnapshot snapshot = CelestialEngine.snapshot(server, 0);
      PlanetFrame frame = SpaceWorlds.get().frameOf(server, bodyId);
      if (system == null || snapshot == null || frame == null || frame.physical() == null) {
        return SolarLight.PENDING;
      }
      Cache cache;
      synchronized (SERVER_CACHE) {
        cache = SERVER_CACHE.computeIfAbsent(level, ignored -> new Cache());
      }
      // The cache stands in as its own surface identity. The requested tick is the checkpoint's
      // own epoch in ticks, so the two-tick clamp never moves it; it is only floored at zero.
      return cache.capture(
          system,
          snapshot,
          bodyId,
          frame,
          cache,
          snapshot.epochSeconds() * 20.0);
    }
    // The field is read once, so a concurrent installClient cannot swap the provider between the
    // null check and the call.
    SolarLight.Provider provider = client;
    return provider == null ? null : provider.capture(level);
  }

  /** Remembers the last computed scene and reuses it while its inputs stay the same. */
  public static final class Cache {
    /**
     * Inputs of the last computation. catalogue, checkpoint and bindingIdentity must be the same
     * objects, while frame and body are compared with equals.
     */
    private @Nullable StarSystem catalogue;
    private @Nullable SystemState state;
    private @Nullable SystemSnapshot checkpoint;
    private @Nullable PlanetFrame frame;
    private @Nullable Object bindingIdentity;
    private @Nullable String body;
    /**
     * NaN equals nothing, so the reuse test can never match before the first computation.
     */
    private double tick = Double.NaN;
    private SolarLight.Scene scene = SolarLight.PENDING;

    public SolarLight.Scene capture(
        StarSystem system,
        Supplier<@Nullable SystemSnapshot> snapshots,
        String bodyId,
        PlanetFrame surfaceFrame,
        Object surfaceIdentity,
        double requestedTick) {
      return capture(
          system, snapshots.get(), bodyId, surfaceFrame, surfaceIdentity, requestedTick);
    }

    public SolarLight.Scene capture(
        StarSystem system,
        @Nullable SystemSnapshot snapshot,
        String bodyId,
        PlanetFrame surfaceFrame,
        Object surfaceIdentity,
        double requestedTick) {
      // These early PENDING returns record no inputs, so the next call computes from scratch.
      if (snapshot == null || surfaceFrame.physical() == null || !Double.isFinite(requestedTick)) {
        return SolarLight.PENDING;
      }
      // Example: epochSeconds 100 gives epochTick 2000. A request of 2005 becomes 2002, a request
      // of 1990 becomes 1998, and no result goes below zero.
      double epochTick = snapshot.epochSeconds() * 20.0;
      // Keep the requested clock within two ticks of the checkpoint.
      double boundedTick =
          Math.max(0.0, epochTick + Math.clamp(requestedTick - epochTick, -2.0, 2.0));
      if (catalogue == system
          && checkpoint == snapshot
          && frame != null
          && frame.equals(surfaceFrame)
          && bindingIdentity == surfaceIdentity
          && bodyId.equals(body)
          && tick == boundedTick) {
        return scene;
      }
      // The SystemState is rebuilt only for a different catalogue object, so checkpoints of one
      // catalogue share a state.
      if (catalogue != system || state == null) state = new SystemState(system);
      // Inputs are recorded before any work. A PENDING from an unknown body or a failed build is
      // therefore cached and returned again until an input changes.
      catalogue = system;
      checkpoint = snapshot;
      frame = surfaceFrame;
      bindingIdentity = surfaceIdentity;
      body = bodyId;
      tick = boundedTick;
      int index = state.indexOf(bodyId);
      if (index < 0 || state.body(index) == null) return scene = SolarLight.PENDING;
      try {
        state.at(boundedTick, snapshot);
        PlanetPose pose = PlanetPose.of(state, index, surfaceFrame, 0, boundedTick);
        ArrayList<StellarIllumination.Emitter> emitters = new ArrayList<>();
        ArrayList<StellarIllumination.OpaqueBody> opaque = new ArrayList<>();
        for (Star star : system.stars()) {
          // The primary sits at the origin; every other star is looked up in the state by id. Each
          // star is added both as an emitter and as an opaque body.
          Vec3d position =
              star.id().equals(system.primary().id())
                  ? Vec3d.ZERO
                  : state.position(state.indexOf(star.id()));
          emitters.add(
              new StellarIllumination.Emitter(
                  star.id(),
                  position,
                  star.radiusBlocks(),
                  StellarIllumination.catalogueLuminosityWatts(
                      star.luminositySuns(), system.blocksPerAu())));
          opaque.add(
              new StellarIllumination.OpaqueBody(
                  star.id(), position, star.radiusBlocks()));
        }
        for (int i = 0; i < state.size(); i++) {
          Body entry = state.body(i);
          // Belts and bodies without a positive radius are left out. The lit body uses the surface
          // frame's radius instead of its catalogue radius.
          if (entry != null && entry.kind() != BodyKind.BELT && entry.radiusBlocks() > 0) {
            opaque.add(
                new StellarIllumination.OpaqueBody(
                    entry.id(),
                    state.position(i),
                    entry.id().equals(bodyId) ? surfaceFrame.radius() : entry.radiusBlocks()));
          }
        }
        return scene =
            new SurfaceScene(
                new StellarIllumination.Scene(emitters, opaque),
                pose,
                bodyId,
                system.primary().id(),
                boundedTick / 20.0,
                snapshot.sequence());
      } catch (IllegalArgumentException unavailable) {
        // Any IllegalArgumentException thrown while stepping the state or building the pose or
        // scene is cached as PENDING for these inputs.
        return scene = SolarLight.PENDING;
      }
    }
  }

  private record SurfaceScene(
      StellarIllumination.Scene stars,
      PlanetPose pose,
      String bodyId,
      String primaryId,
      double epochSeconds,
      long sequence)
      implements SolarLight.Scene {
    @Override
    public SolarLight.Sample read(double x, double y, double z) {
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
        throw new IllegalArgumentException("finite surface coordinates required");
      }
      // Samples at the point's system position, along the surface direction for column (x, z). The
      // primary's direction is then expressed in local surface axes.
      StellarIllumination.Result light =
          stars.sample(pose.toSystem(x, y, z), pose.direction(x, z), bodyId, primaryId);
      double[] local = pose.systemToLocal(x, z, light.towardPrimary());
      return new SolarLight.Sample(
          true,
          epochSeconds,
          sequence,
          new Vec3d(local[0], local[1], local[2]),
          light.normalFluxWm2(),
          light.horizontalFluxWm2(),
          light.visibleFraction());
    }
  }
}
