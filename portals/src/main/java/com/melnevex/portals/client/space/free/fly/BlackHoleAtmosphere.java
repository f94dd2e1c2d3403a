/*
 * Each client tick, finds the nearest black hole whose warning range contains the observer, turns
 * its dread into sound settings, and lets a cue clock decide whether a heartbeat or growl plays
 * this tick. decorate swaps the ordinary space readout for a black hole readout whenever such a
 * danger exists. The static clock, the last field and the two playing sound instances are shared
 * state. A change of field, or reset, stops both sounds and clears the clock.
 */
package com.melnevex.portals.client.space.free.fly;

import com.melnevex.core.client.flight.FlightReadout;
import com.melnevex.core.space.celestial.BlackHoleInfluence;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.BlackHoleProfile;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.fly.SpaceField;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Client-side black hole warnings: the nearest black hole within warning range replaces the space
 * readout and paces heartbeat and growl sounds.
 */
public final class BlackHoleAtmosphere {

  /**
   * One clock serves both sounds and every field; it is reset whenever the field changes.
   */
  private static final CueClock CLOCK = new CueClock();
  private static @Nullable SpaceField lastField;
  /**
   * The instance last played, kept so it can be stopped before a replay or on reset.
   */
  private static @Nullable SimpleSoundInstance heartbeat;
  private static @Nullable SimpleSoundInstance growl;

  private BlackHoleAtmosphere() {}

  public record Danger(
      String id,
      String name,
      BlackHoleProfile profile,
      double distanceMetres,
      double inwardPullMS2) {

    /**
     * Rejects a negative or non-finite distance or pull, and any pull above the profile's maximum.
     */
    public Danger {
      Objects.requireNonNull(id);
      Objects.requireNonNull(name);
      Objects.requireNonNull(profile);
      if (!Double.isFinite(distanceMetres)
          || distanceMetres < 0.0
          || !Double.isFinite(inwardPullMS2)
          || inwardPullMS2 < 0.0
          || inwardPullMS2 > profile.maxPullMetresPerSecondSquared()) {
        throw new IllegalArgumentException("finite distance and bounded inward pull required");
      }
    }

    /** How strongly the hole should be felt, from its profile and the distance to it. */
    public double dread() {
      return BlackHoleInfluence.dread(profile, distanceMetres);
    }
  }

  /**
   * Returns null when no black hole is in range. Only bodies strictly inside warningMetres and
   * strictly nearer than the current best are kept, so on a tie the lower index wins.
   */
  public static @Nullable Danger danger(SpaceField field, Vec3d observer, double tick) {
    SystemState state = field.state(tick);
    Danger nearest = null;
    for (int i = 0; i < state.size(); i++) {
      Body body = state.body(i);
      if (body == null || body.kind() != BodyKind.BLACK_HOLE || body.blackHole() == null) {
        continue;
      }
      BlackHoleProfile profile = body.blackHole();
      Vec3d relative = observer.subtract(state.position(i)).scale(1.0);
      double distance = StrictMath.hypot(StrictMath.hypot(relative.x(), relative.y()), relative.z());
      // The negated comparison also skips a NaN distance.
      if (!(distance < profile.warningMetres())
          || (nearest != null && distance >= nearest.distanceMetres())) {
        continue;
      }
      Vec3d acceleration = BlackHoleInfluence.acceleration(
          profile,
          1.0626e-06 * body.massKg(),
          relative);
      double pull = StrictMath.hypot(
          StrictMath.hypot(acceleration.x(), acceleration.y()), acceleration.z());
      // The pull is capped at the profile's maximum so the Danger constructor accepts it.
      nearest = new Danger(
          body.id(),
          body.name(),
          profile,
          distance,
          Math.min(profile.maxPullMetresPerSecondSquared(), pull));
    }
    return nearest;
  }

  public static FlightReadout.Space decorate(
      FlightReadout.Space ordinary, SpaceField field, Vec3d observer, double tick) {
    Danger danger = danger(field, observer, tick);
    return danger == null ? ordinary : SpaceReadout.blackHole(danger);
  }

  /**
   * The clock is consulted even when silent, so its last tick keeps following now.
   */
  public static void tick(SpaceField field, Vec3d observer, double now) {
    if (lastField != field) {
      reset();
      lastField = field;
    }
    Danger danger = danger(field, observer, now);
    // No danger means dread 0, which is inaudible.
    Cues cues = cues(danger == null ? 0.0 : danger.dread());
    Pulse pulse = CLOCK.at(now, cues);
    if (!cues.audible()) {
      stopSounds();
      return;
    }
    SoundManager sounds = Minecraft.getInstance().getSoundManager();
    // Any earlier heartbeat is stopped before the new one plays, so at most one instance of each
    // sound is live.
    if (pulse.heartbeat()) {
      if (heartbeat != null) {
        sounds.stop(heartbeat);
      }
      heartbeat = SimpleSoundInstance.forLocalAmbience(
          SoundEvents.WARDEN_HEARTBEAT,
          cues.pitch(),
          cues.heartbeatVolume());
      sounds.play(heartbeat);
    }
    if (pulse.growl()) {
      if (growl != null) {
        sounds.stop(growl);
      }
      growl = SimpleSoundInstance.forLocalAmbience(
          SoundEvents.WARDEN_AMBIENT,
          cues.pitch(),
          cues.growlVolume());
      sounds.play(growl);
    }
  }

  /**
   * Clearing lastField makes the next tick treat any field as new.
   */
  public static void reset() {
    stopSounds();
    CLOCK.reset();
    lastField = null;
  }

  private static void stopSounds() {
    // Skips fetching the sound manager when nothing is playing.
    if (heartbeat == null && growl == null) {
      return;
    }
    SoundManager sounds = Minecraft.getInstance().getSoundManager();
    if (heartbeat != null) {
      sounds.stop(heartbeat);
    }
    if (growl != null) {
      sounds.stop(growl);
    }
    heartbeat = null;
    growl = null;
  }

  record Cues(
      boolean audible,
      int heartbeatTicks,
      int growlTicks,
      float heartbeatVolume,
      float growlVolume,
      float pitch) {}

  /**
   * Dread 0 gives heartbeat 120 ticks, growl max(160, 480) = 480, zero volumes, pitch 0.85,
   * silent. Dread 0.5 gives 80, 320, volumes 0.33 and 0.17, pitch 0.725. Dread 1 gives 40,
   * max(160, 160) = 160, volumes 0.5 and 0.26, pitch 0.6.
   */
  static Cues cues(double dread) {
    if (!Double.isFinite(dread) || dread < 0.0 || dread > 1.0) {
      throw new IllegalArgumentException("dread must run from zero to one");
    }
    int heartbeatTicks = (int) Math.round(120.0 - 80.0 * dread);
    return new Cues(
        dread > 0.0,
        heartbeatTicks,
        Math.max(160, heartbeatTicks * 4),
        dread > 0.0 ? (float) (0.16 + 0.34 * dread) : 0.0F,
        dread > 0.0 ? (float) (0.08 + 0.18 * dread) : 0.0F,
        (float) (0.85 - 0.25 * dread));
  }

  record Pulse(boolean heartbeat, boolean growl) {

    static final Pulse NONE = new Pulse(false, false);
  }

  static final class CueClock {

    private double lastTick = Double.NaN;
    private double lastHeartbeat = Double.NaN;
    private double lastGrowl = Double.NaN;

    /**
     * With dread 1 and a first call at tick 100, it beats at once and starts the growl timer. It
     * beats again at 140, and the first growl comes at 260.
     */
    Pulse at(double now, Cues cues) {
      if (!Double.isFinite(now) || now < 0.0) {
        throw new IllegalArgumentException("finite nonnegative cue clock required");
      }
      // A comparison with the initial NaN is false, so the first call does not reset.
      if (now < lastTick) {
        reset();
      }
      lastTick = now;
      // When silent, the heartbeat and growl times are kept, so a returning danger beats again
      // only after a full interval.
      if (!cues.audible()) {
        return Pulse.NONE;
      }
      boolean beat = Double.isNaN(lastHeartbeat) || now - lastHeartbeat >= cues.heartbeatTicks();
      if (beat) {
        lastHeartbeat = now;
      }
      // The growl timer starts here without a growl, so the first growl waits a full growlTicks.
      if (Double.isNaN(lastGrowl)) {
        lastGrowl = now;
      }
      boolean rumble = now - lastGrowl >= cues.growlTicks();
      if (rumble) {
        lastGrowl = now;
      }
      return new Pulse(beat, rumble);
    }

    void reset() {
      lastGrowl = Double.NaN;
      lastHeartbeat = Double.NaN;
      lastTick = Double.NaN;
    }
  }
}
