package com.melnevex.portals.client.space.free.fly;

import com.melnevex.core.client.flight.FlightClient;
import com.melnevex.core.client.flight.FlightHud;
import com.melnevex.core.client.flight.FlightReadout;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.client.WorldMapClient;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.client.space.starmap.Course;
import com.melnevex.portals.client.space.starmap.course.CourseBody;
import com.melnevex.portals.client.space.system.ClientSystem;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.ViewFrame;
import com.melnevex.portals.space.free.fly.BlackHoleHazards;
import com.melnevex.portals.space.free.fly.FlightFrame;
import com.melnevex.portals.space.free.fly.FreeFlightLocal;
import com.melnevex.portals.space.free.fly.FreeMotion;
import com.melnevex.portals.space.free.fly.SpaceClock;
import com.melnevex.portals.space.free.fly.SpaceField;
import com.melnevex.portals.space.free.fly.Supercruise;
import com.melnevex.portals.space.motion.SpaceMotion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The client side of free flight in flat-world space: moves local entities through the live system
 * field, keeps the player's heading steady, and builds the space readout for the HUD.
 */
public final class FreeFlightClient {

  /** Per-tick blend factor of the speed and closing-rate readouts. */
  private static final double SMOOTHING = 0.5;

  /** The field built for {@link #fieldFor}. */
  private static @Nullable SpaceField field;

  /**
   * Compared by identity in field(): any new StarSystem instance rebuilds the field.
   */
  private static @Nullable StarSystem fieldFor;

  /**
   * Where the player was last tick. A level change, a new nearest body or a large jump resets the
   * rates instead of reading as motion.
   */
  private static @Nullable Level lastLevel;
  /**
   * NaN means there is no previous position, which forces the rates to start fresh on the next
   * tick.
   */
  private static double lastX = Double.NaN;
  private static double lastY;
  private static double lastZ;
  private static int nearest = Integer.MIN_VALUE;

  private static double speed;
  private static double closing;
  private static FlightReadout.@Nullable Space line;

  /** Body surfaces as the client knows them from {@link ClientBodies}. */
  static final FlightFrame.Surfaces SURFACES = new FlightFrame.Surfaces() {
    @Override
    public @Nullable PlanetFrame frame(String bodyId) {
      ClientBodies.Surface surface = ClientBodies.surface(bodyId);
      return surface == null ? null : surface.frame();
    }

    @Override
    public int referenceX(String bodyId) {
      ClientBodies.Surface surface = ClientBodies.surface(bodyId);
      return surface == null ? 0 : surface.referenceX();
    }
  };

  private FreeFlightClient() {}

  public static void init(IEventBus modBus) {
    FlightClient.provideSpeed(FreeFlightClient::effective);
    FlightClient.provideLook(FreeFlightClient::look);
    // Both HUD providers answer only in free space.
    FlightHud.provideSpace(player -> FreeSpace.is(player.level()) ? line : null);
    FlightHud.provideHintExtra(player -> FreeSpace.is(player.level())
        ? new FlightReadout.Text(HINT_MAP, new Object[] {WorldMapClient.OPEN.getTranslatedKeyMessage()})
        : null);
    NeoForge.EVENT_BUS.addListener(FreeFlightClient::before);
    NeoForge.EVENT_BUS.addListener(FreeFlightClient::after);
    NeoForge.EVENT_BUS.addListener(FreeFlightClient::tick);
    // On logout the cached field, rates and sounds are dropped so nothing carries into the next
    // world.
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut quit) -> reset());
  }

  /** The field of the current client system, rebuilt when the system changes; null without one. */
  static @Nullable SpaceField field() {
    StarSystem system = ClientSystem.system();
    if (system == null) return null;
    SpaceField f = field;
    if (f == null || fieldFor != system) {
      // The snapshot supplier captures this system's index and reads the client snapshot on each
      // call.
      f = new SpaceField(system, () -> ClientSystem.snapshot(system.index()));
      field = f;
      fieldFor = system;
    }
    return f;
  }

  private static boolean moves(Entity entity) {
    return entity.level().isClientSide()
        && FreeSpace.is(entity.level())
        && entity.isLocalInstanceAuthoritative()
        && !entity.isPassenger();
  }

  /**
   * Before the tick: prepares free motion and, for the local player, the start-of-tick view frame
   * and the steady heading. Outside free motion the local frame is cleared.
   */
  private static void before(EntityTickEvent.Pre event) {
    Entity entity = event.getEntity();
    if (!entity.level().isClientSide()) return;
    boolean player = entity == Minecraft.getInstance().player;
    SpaceField f = moves(entity) ? field() : null;
    if (f == null) {
      // The local frame is cleared so that after() and other readers never see a stale
      // start-of-tick frame.
      if (player) FreeFlightLocal.set(null);
      return;
    }
    // Runs before the vanilla tick, so the start frame describes where the entity was before it
    // moved this tick.
    FreeMotion.before(entity);
    if (player) {
      ViewFrame frame = FreeMotion.startFrame(entity, f, SURFACES, SpaceClock.now(entity.level()));
      SteadyHeading.frame((LocalPlayer) entity, frame, Minecraft.getInstance().isPaused());
      FreeFlightLocal.set(frame);
    }
  }

  /** After the tick: coast or carry the entity through the field. */
  private static void after(EntityTickEvent.Post event) {
    Entity entity = event.getEntity();
    if (!moves(entity) || entity.isRemoved()) return;
    SpaceField f = field();
    if (f == null) return;
    double now = SpaceClock.now(entity.level());
    // A coasting entity skips the heading correction and the black hole kick.
    if (FreeMotion.coasts(entity)) {
      FreeMotion.coast(entity, f, SURFACES, now, true);
      return;
    }
    FreeMotion.carry(entity, f, now, true);
    // Keep the local player's heading steady between the start-of-tick frame and the frame after
    // carrying.
    ViewFrame from = (entity == Minecraft.getInstance().player) ? FreeFlightLocal.frame() : null;
    if (from != null) {
      Vec3d p = FreeSpace.toSystem(entity.getX(), entity.getY(), entity.getZ(), f.scale());
      ViewFrame to = FlightFrame.atCurrent(f.state(now), now, SURFACES, p);
      entity.setDeltaMovement(SteadyHeading.velocity(from, to, entity.getDeltaMovement()));
    }
    // A flying, non-spectator player gets the black holes' pull as a velocity kick.
    if (entity instanceof LocalPlayer player
        && player.getAbilities().flying
        && !player.isSpectator()) {
      Vec3d p = FreeSpace.toSystem(entity.getX(), entity.getY(), entity.getZ(), f.scale());
      ViewFrame to = FlightFrame.atCurrent(f.state(now), now, SURFACES, p);
      // The kick is computed from the position after carrying and is added on top of the
      // heading-corrected velocity.
      Vec3 kick = FlightFrame.fromSystem(to, BlackHoleHazards.creativeKick(f, p, now), f.scale());
      entity.setDeltaMovement(entity.getDeltaMovement().add(kick));
    }
  }

  /** The space look factor: full in free space, otherwise from the planet's bands at the player's height. */
  static double look(LocalPlayer player) {
    Level level = player.level();
    if (FreeSpace.is(level)) return 1.0;
    PlanetFrame frame = SpaceMotion.frame(level);
    return frame == null ? 0.0 : new SpaceBands(frame).lookFlight(player.getY());
  }

  /**
   * The supercruise speed for the given multiplier, from the gap to the nearest body; NaN outside
   * free space or without a field.
   */
  static double effective(LocalPlayer player, int multiplier) {
    if (!FreeSpace.is(player.level())) return Double.NaN;
    SpaceField f = field();
    if (f == null) return Double.NaN;
    double now = SpaceClock.now(player.level());
    Vec3d p = FreeSpace.toSystem(player.getX(), player.getY(), player.getZ(), f.scale());
    return Supercruise.effective(Supercruise.nearest(f.state(now), p).gap(), f.scale(), multiplier);
  }

  /**
   * Builds the space readout against the course target, or else the nearest body, with speed and
   * closing rate smoothed from the player's movement relative to that body, then lets the black
   * hole warnings decorate it.
   */
  private static void tick(ClientTickEvent.Post event) {
    LocalPlayer player = Minecraft.getInstance().player;
    SpaceField f = (player != null && FreeSpace.is(player.level())) ? field() : null;
    if (player == null || f == null) {
      // Inside free space without a field, the local frame is left as it is and only the readout
      // is cleared.
      if (player == null || !FreeSpace.is(player.level())) FreeFlightLocal.set(null);
      line = null;
      lastLevel = null;
      BlackHoleAtmosphere.reset();
      return;
    }
    double scale = f.scale();
    double now = SpaceClock.now(player.level());
    SystemState state = f.state(now);
    Vec3d p = FreeSpace.toSystem(player.getX(), player.getY(), player.getZ(), scale);
    CourseBody course = CourseBody.find(state, Course.target());
    Supercruise.Nearest near = course != null
        ? course.asNearest(state, p)
        : Supercruise.nearest(state, p);
    // A summed jump of more than 32768 blocks across the three axes is treated as a teleport
    // rather than as motion.
    boolean fresh = lastLevel != player.level()
        || near.index() != nearest
        || Double.isNaN(lastX)
        || (Math.abs(player.getX() - lastX) + Math.abs(player.getY() - lastY)
                + Math.abs(player.getZ() - lastZ)
            > 32_768.0);
    if (!fresh) {
      // This tick's displacement in system units, minus the target body's own velocity, gives
      // motion relative to that body.
      Vec3d moved = FreeSpace.axesToSystem(
              player.getX() - lastX, player.getY() - lastY, player.getZ() - lastZ)
          .scale(scale);
      Vec3d relative = moved.subtract(f.velocity(near.index(), now));
      Vec3d out = p.subtract(f.centre(near.index(), now)).normalise();
      // 20 ticks per second turns per-tick values into per-second rates. With SMOOTHING 0.5, a
      // steady measured 100 reads 50, then 75, then 87.5.
      double perSecond = 20.0;
      speed += (relative.length() * perSecond - speed) * SMOOTHING;
      // Positive while moving toward the body, because out points from the body to the player.
      closing += (-relative.dot(out) * perSecond - closing) * SMOOTHING;
    } else {
      speed = 0.0;
      closing = 0.0;
    }
    lastLevel = player.level();
    lastX = player.getX();
    lastY = player.getY();
    lastZ = player.getZ();
    nearest = near.index();
    SpaceReadout.Landing landing = landing(f.system(), state, near, p, closing);
    line = course != null
        ? SpaceReadout.course(course.name(), near.gap(), closing, landing)
        : SpaceReadout.line(name(f.system(), state, near.index()),
            near.gap(), speed, closing, landing);
    // Decoration and sound each look for the danger on their own. The sounds are paced by the same
    // clock value now.
    line = BlackHoleAtmosphere.decorate(line, f, p, now);
    BlackHoleAtmosphere.tick(f, p, now);
  }

  /**
   * The landing readout: for a landable body with a known surface, the distance to its arrival
   * line; otherwise a close-approach warning while closing within {@link #WARN_RADII} radii.
   */
  static SpaceReadout.Landing landing(
      StarSystem system, SystemState state, Supercruise.Nearest near, Vec3d p, double closing) {
    int i = near.index();
    // A negative index stands for the primary.
    Body body = i < 0 ? null : state.body(i);
    if (body != null && body.landable()) {
      ClientBodies.Surface surface = ClientBodies.surface(body.id());
      // A landable body whose surface the client doesn't know yet gives the UNKNOWN readout, with
      // no close-approach warning.
      if (surface == null) return SpaceReadout.Landing.UNKNOWN;
      PlanetFrame frame = surface.frame();
      double arrive = frame.centreDistance(new SpaceBands(frame).arriveLine());
      return new SpaceReadout.Landing(
          true, (p.distance(state.position(i)) - arrive) * 1.0, false);
    }
    double radius = i < 0 ? system.primary().radiusBlocks() : state.radius(i);
    return new SpaceReadout.Landing(
        false, Double.NaN, closing >= 1.0 && near.gap() < WARN_RADII * radius);
  }

  /**
   * The display name at an index: the primary for a negative index, else the body's name, else
   * the star with that id, else the id itself.
   */
  static String name(StarSystem system, SystemState state, int i) {
    if (i < 0) return system.primary().name();
    Body body = state.body(i);
    return body != null
        ? body.name()
        : system.star(state.id(i)).map(s -> s.name()).orElse(state.id(i));
  }

  /** The close-approach warning distance, in radii of the nearest body. */
  static final double WARN_RADII = 10.0;

  /** Translation key of the map hint. */
  static final String HINT_MAP = "hud.melnevex_portals.space.fly.hint.map";

  private static void reset() {
    FreeFlightLocal.set(null);
    field = null;
    fieldFor = null;
    lastLevel = null;
    lastX = Double.NaN;
    nearest = Integer.MIN_VALUE;
    speed = 0;
    closing = 0;
    line = null;
    BlackHoleAtmosphere.reset();
  }
}
