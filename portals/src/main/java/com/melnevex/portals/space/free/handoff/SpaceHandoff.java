package com.melnevex.portals.space.free.handoff;

import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.SpaceWorlds;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.ViewFrame;
import com.melnevex.portals.space.free.fly.FlightFrame;
import com.melnevex.portals.space.free.fly.FreeFlight;
import com.melnevex.portals.space.free.fly.SpaceClock;
import com.melnevex.portals.space.motion.SpaceMotion;
import com.melnevex.portals.space.system.CelestialEngine;
import com.melnevex.portals.space.system.SystemWorld;
import com.melnevex.portals.space.view.SpaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * The seam between free flight and the planets.
 *
 * <p>Every tick it looks at each player and asks two questions: can you hand over, and
 * <em>where</em> do you land. A player above a planet's depart line is moved into free space; a
 * free flyer whose approach picks a body is moved onto it once its level resolves, and held outside
 * it until then.
 *
 * <p>Movement is carried across the seam, not zeroed: position and velocity are converted through
 * the system frame on both sides.
 *
 * <p>On unless the {@code melnevex.spacehandoff} system property is {@code false} ({@link #ENABLED}).
 */
public final class SpaceHandoff {

    /** Kill switch, set through the {@code melnevex.spacehandoff} system property. */
    public static final boolean ENABLED = !"false".equals(System.getProperty("melnevex.spacehandoff"));

    /** Ticks after a handoff during which the player is left alone. */
    public static final int GRACE = 10;
    /** Reach passed to the approach decision for warming destinations. */
    public static final double WARM = 3.0;
    /** Ticks between warming the same destination again (~1 minute). */
    public static final int WARM_AGAIN = 1200;
    /** Ticks between resolutions after the destination refused one (~1 second). */
    public static final int RETRY = 20;
    /** How far out from a body's centre approach keeps you, as a multiple of its radius. */
    public static final double KEEP_OUT = 1.2;
    /** Margin given to the keep-out push. */
    public static final double MARGIN = 16.0;
    /** Minimum ticks between diagnostics to one player. */
    public static final int SAY_EVERY = 60;

    /** What the last handoff carried. */
    public record Handoff(int serverTick, double clock, String body, double eyeHeight,
            ResourceKey<Level> from, Vec3 fromPosition, Vec3 fromMove,
            ResourceKey<Level> to, Vec3 toPosition, Vec3 toVelocity, @Nullable SystemSnapshot snapshot) {}

    /** Per-player bookkeeping. Gone when they log off, so this cannot grow without bound. */
    private static final class Flyer {
        /**
         * Integer.MIN_VALUE means never: any tick is at or past it, so a new flyer is not held in
         * grace.
         */
        int graceUntil = Integer.MIN_VALUE;
        /**
         * Starts at Integer.MIN_VALUE so the first diagnostic always goes out; the subtraction
         * below widens to long so this cannot overflow.
         */
        int saidAt = Integer.MIN_VALUE;
        /**
         * Keyed by body id, holding the tick a destination was last warmed; entries persist until
         * logout.
         */
        final Map<String, Integer> warmedAt = new HashMap<>();
        /**
         * Keyed by body id, holding the first tick a refused resolution may be tried again;
         * removed once the level resolves.
         */
        final Map<String, Integer> retryAt = new HashMap<>();
        @Nullable Handoff last;
    }

    /** A body you could conceivably land on, with the two spheres approach works in. */
    record Landing(int index, String id, PlanetFrame frame, SpaceBands bands,
            PlanetPose pose, double departRadius, double arriveRadius) {}

    /** Live now, computed once per tick rather than once per player. */
    private record Now(
            MinecraftServer server,
            int serverTick,
            double clock,
            StarSystem system,
            double scale,
            SystemState state,
            Map<String, Vec3d> velocities,
            Map<String, Landing> landings,
            List<Landing> landingList,
            List<Approach.Near> nears) {

        /** The orbital velocity of a body, zero if it is not in the system. */
        Vec3d velocity(String id) {
            // Bodies skipped or unknown this tick move with zero velocity, so conversions against
            // them carry no orbital drift.
            return velocities.getOrDefault(id, Vec3d.ZERO);
        }

        /** The frames the arrival conversion needs, sharing this tick's {@link SystemState}. */
        HandoffMath.FreeFrame frames(Vec3d p) {
            // Built from this tick's shared state so every player's frames agree on body
            // positions.
            ViewFrame frame = FlightFrame.at(state, clock, FreeFlight.surfaces(server), p);
            // A negative index means no body dominates at p; the frame velocity is then zero.
            int dominant = state.at(clock).dominant(p);
            return new HandoffMath.FreeFrame(frame, dominant < 0 ? Vec3d.ZERO : velocity(state.id(dominant)));
        }
    }

    /**
     * Keyed by UUID so bookkeeping survives dimension changes, which give a new player object;
     * cleared on logout and server stop.
     */
    private static final Map<UUID, Flyer> FLYERS = new HashMap<>();

    // Cached by the identity of the system it was built for.
    private static @Nullable StarSystem stateOf;
    /**
     * Compared by identity with stateOf; a different StarSystem instance rebuilds it even if equal
     * in content.
     */
    private static @Nullable SystemState state;
    private static double scale = 1.0;

    /**
     * One entry only: reused while tick, clock and system all match, so players on differing
     * clocks rebuild it in turn.
     */
    private static @Nullable Now now;

    private SpaceHandoff() {}

    /** Registers the payload and the game-bus listeners. */
    public static void install(IEventBus modBus) {
        modBus.addListener(SpaceHandoff::registerPayloads);
        NeoForge.EVENT_BUS.addListener(SpaceHandoff::tick);
        NeoForge.EVENT_BUS.addListener(HandoffCommands::register);
        // Drop a player's bookkeeping when they log out.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> FLYERS.remove(event.getEntity().getUUID()));
        // Clears every static cache so a later server in the same process starts without stale
        // systems or players.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            FLYERS.clear();
            stateOf = null;
            state = null;
            now = null;
        });
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Optional so clients without the channel can still connect; move() checks for the channel
        // before sending.
        event.registrar("1").optional()
                .playToClient(SpaceHandoffPayload.TYPE, SpaceHandoffPayload.STREAM_CODEC);
    }

    /**
     * Null if the player has no bookkeeping or has never been handed over.
     */
    public static @Nullable Handoff last(ServerPlayer player) {
        Flyer flyer = FLYERS.get(player.getUUID());
        return flyer == null ? null : flyer.last;
    }

    /** The frame of an orbited body, or failing that the one {@link SpaceMotion} gives the level. */
    public static @Nullable PlanetFrame frameOf(MinecraftServer server, String bodyId, @Nullable ServerLevel level) {
        // An orbited body's frame wins over the level's own frame.
        PlanetFrame frame = SpaceWorlds.get().frameOf(server, bodyId);
        if (frame == null && level != null) {
            return SpaceMotion.frame(level);
        }
        return frame;
    }

    /**
     * The free-space frames at a point, built from the state shared by everything on this tick.
     */
    static HandoffMath.FreeFrame frames(MinecraftServer server, double clock, Vec3d p) {
        // Uses the server's tick count, so calls within one tick share the cached Now.
        return now(server, server.getTickCount(), clock).frames(p);
    }

    /** The orbital state for a system, rebuilt only when the system changes. */
    static SystemState state(MinecraftServer server, StarSystem system, double clock) {
        // The scale is refreshed together with the state, so both always describe the same system.
        if (stateOf != system || state == null) {
            // The snapshot supplier is passed in rather than called here.
            state = new SystemState(system, () -> CelestialEngine.snapshot(server, system.index()));
            stateOf = system;
            scale = FreeSpace.scale(system);
        }
        // Returns the state advanced to the given clock, not the cached base object.
        return state.at(clock);
    }

    private static void tick(ServerTickEvent.Post event) {
        if (!ENABLED) {
            return;
        }
        MinecraftServer server = event.getServer();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }
        int tick = server.getTickCount();
        // Iterates a copy because teleporting a player can change the live player list.
        for (ServerPlayer player : List.copyOf(players)) {
            // Riders are skipped: teleporting a passenger would split it from its vehicle.
            if (player.isRemoved() || !player.isAlive() || player.isPassenger()) {
                continue;
            }
            // Created lazily, so a player seen first in free space still gets bookkeeping.
            Flyer flyer = FLYERS.computeIfAbsent(player.getUUID(), id -> new Flyer());
            // Skip players still in the grace period after a handoff.
            if (tick < flyer.graceUntil) {
                continue;
            }
            if (FreeSpace.is(player.level())) {
                inFreeSpace(server, player, flyer, tick);
            } else {
                onPlanet(server, player, flyer, tick);
            }
        }
    }

    // --- Departure ---------------------------------------------------

    /**
     * Departure: once at or above the band's depart line, the player is handed to free space with
     * their velocity carried over.
     */
    private static void onPlanet(MinecraftServer server, ServerPlayer player, Flyer flyer, int tick) {
        ServerLevel level = player.level();
        String body = SpaceWorlds.get().bodyOf(level);
        if (body == null) {
            return;
        }
        PlanetFrame frame = frameOf(server, body, level);
        if (frame == null) {
            return;
        }
        SpaceBands bands = new SpaceBands(frame);
        double y = player.getY();
        // Below the depart line nothing happens; at or above it, departure is attempted every tick
        // until it succeeds.
        if (y < bands.departLine()) {
            return;
        }
        // Known movement is blocks per tick in the level; physicalVelocity converts it with the
        // band at this height.
        Vec3 moved = player.getKnownMovement();
        double[] v = HandoffMath.physicalVelocity(bands, y, moved.x, moved.y, moved.z);
        depart(server, player, flyer, tick, body, frame, player.getX(), y, player.getZ(), v);
    }

    /** Crossing out of a planet, for callers that have no {@link Flyer} at hand. */
    static boolean depart(MinecraftServer server, ServerPlayer player, int tick, String body, PlanetFrame frame,
            double x, double y, double z, double[] v) {
        Flyer flyer = FLYERS.computeIfAbsent(player.getUUID(), id -> new Flyer());
        return depart(server, player, flyer, tick, body, frame, x, y, z, v);
    }

    private static boolean depart(MinecraftServer server, ServerPlayer player, Flyer flyer, int tick, String body,
            PlanetFrame frame, double x, double y, double z, double[] v) {
        ServerLevel free = server.getLevel(FreeSpace.LEVEL);
        if (free == null) {
            return false;
        }
        // The clock comes from the player's current level, so departure uses that level's time.
        Now at = now(server, tick, SpaceClock.now(player.level()));
        SystemState system = state(server, at.system(), at.clock());
        // A body the orbital state does not list cannot be placed in free space, so departure is
        // refused.
        int i = system.indexOf(body);
        if (i < 0) {
            return false;
        }
        Landing landing = at.landings().get(body);
        // The cached pose is reused only for the same frame; a differing frame needs its own pose.
        PlanetPose pose = landing != null && landing.frame().equals(frame)
                ? landing.pose()
                // Otherwise pose this frame where the orbit says the body is now.
                : PlanetPose.of(system, i, frame, SpaceWorlds.get().referenceX(server, body), at.clock());
        double eye = player.getEyeHeight();
        HandoffMath.SystemMotion there = HandoffMath.fromPlanet(pose, at.velocity(body), x, y, z, eye, v[0], v[1], v[2]);
        // Frames are looked up at the arrival point through the shared Now, so they match what
        // approach sees.
        HandoffMath.LevelMotion to = HandoffMath.toFree(there, at.scale(), eye, at::frames);
        // Departure gets a free-space known step at the system scale, so the next tick's arrival
        // check reads the carried speed.
        return move(player, flyer, tick, at.clock(), body, free, to, HandoffMath.freeStep(there, at.scale()), at.state().numericalSnapshot());
    }

    // --- Touchdown ---------------------------------------------------

    /**
     * Approach: warm what is near, then either hand over to the chosen body or keep the flyer out
     * of it.
     */
    private static void inFreeSpace(MinecraftServer server, ServerPlayer player, Flyer flyer, int tick) {
        Now at = now(server, tick, SpaceClock.now(player.level()));
        Vec3 moved = player.getKnownMovement();
        double eye = player.getEyeHeight();
        HandoffMath.SystemMotion here = HandoffMath.fromFreeMove(
                player.getX(), player.getY(), player.getZ(), eye, moved.x, moved.y, moved.z, at.scale());
        Approach.Decision decision = Approach.decide(here.position(), at.nears(), WARM, eye);

        // Each destination is warmed at most once per WARM_AGAIN ticks per player; the returned
        // level is ignored here.
        for (Approach.Near near : decision.warm()) {
            Integer warmed = flyer.warmedAt.get(near.id());
            if (warmed == null || tick - warmed >= WARM_AGAIN) {
                flyer.warmedAt.put(near.id(), tick);
                SpaceWorlds.get().levelFor(server, near.id());
            }
        }

        switch (decision.kind()) {
            // ARRIVE is expected only for bodies with a Landing; the lookup is not null-checked.
            case ARRIVE -> arrive(server, player, flyer, tick, at, at.landings().get(decision.body().id()), here, eye);
            case KEEP_OUT -> keepOut(player, flyer, tick, at, decision.body(), here, eye, "no_landing");
            default -> {
            }
        }
    }

    /** Hands over to the body's level once it resolves, holding the flyer outside until then. */
    private static void arrive(MinecraftServer server, ServerPlayer player, Flyer flyer, int tick, Now at,
            Landing landing, HandoffMath.SystemMotion here, double eye) {
        // Null means no refusal is pending, so the level is asked for now.
        Integer retry = flyer.retryAt.get(landing.id());
        // During the RETRY wait the level is not asked for and the flyer is held outside.
        ServerLevel target = retry == null || tick >= retry
                ? SpaceWorlds.get().levelFor(server, landing.id())
                : null;
        if (target == null) {
            // The retry is set only when a request was actually made, so holding does not push it
            // later every tick.
            if (retry == null || tick >= retry) {
                flyer.retryAt.put(landing.id(), tick + RETRY);
            }
            // Hold just outside the arrival sphere.
            Approach.Near sphere = new Approach.Near(landing.id(), landing.pose().centre(), landing.arriveRadius() + eye, true);
            keepOut(player, flyer, tick, at, sphere, here, eye, "not_ready");
            return;
        }
        // Cleared on success so a later approach to the same body asks at once.
        flyer.retryAt.remove(landing.id());
        // Land at the arrival line.
        double line = landing.bands().arriveLine();
        // Arrival position is set on the arrival line, with the body's orbital velocity taken out
        // of the motion.
        HandoffMath.LevelMotion to = HandoffMath.toPlanet(landing.pose(), at.velocity(landing.id()), here, eye, line);
        // The known step is converted with the band at the landing height, so speed carries
        // across.
        move(player, flyer, tick, at.clock(), landing.id(), target, to, HandoffMath.planetStep(landing.bands(), to.y(), to.vx(), to.vy(), to.vz()), at.state().numericalSnapshot());
    }

    private static void keepOut(ServerPlayer player, Flyer flyer, int tick, Now at, Approach.Near near,
            HandoffMath.SystemMotion here, double eye, String why) {
        HandoffMath.SystemMotion out = Approach.keepOut(here.position(), here.velocity(), near.centre(),
                at.velocity(near.id()), near.radius(), MARGIN);
        HandoffMath.LevelMotion to = HandoffMath.toFree(out, at.scale(), eye, at::frames);
        // Rotation is relative, so the push leaves where the player looks untouched.
        player.teleport(new TeleportTransition(player.level(), to.position(), to.velocity(),
                0.0f, 0.0f, Relative.ROTATION, TeleportTransition.DO_NOTHING));
        // Set after the teleport so the next tick reads the pushed-out velocity.
        player.setKnownMovement(HandoffMath.freeStep(out, at.scale()));
        // Throttled to one message per SAY_EVERY ticks so a player held every tick is not flooded.
        if ((long) tick - flyer.saidAt >= SAY_EVERY) {
            flyer.saidAt = tick;
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_portals.space.handoff." + why, Component.literal(name(at.system(), near.id()))));
        }
    }

    private static boolean move(ServerPlayer player, Flyer flyer, int tick, double clock, String body,
            ServerLevel to, HandoffMath.LevelMotion motion, Vec3 knownStep, @Nullable SystemSnapshot snapshot) {
        ResourceKey<Level> from = player.level().dimension();
        Vec3 fromPosition = player.position();
        Vec3 fromMove = player.getKnownMovement();
        double eye = player.getEyeHeight();
        Vec3 position = motion.position();
        Vec3 velocity = motion.velocity();
        // Grace is set before the teleport so the player is left alone even if the teleport fails.
        flyer.graceUntil = tick + GRACE;
        // Tell clients that listen for it before the teleport.
        if (player.connection != null && player.connection.hasChannel(SpaceHandoffPayload.TYPE)) {
            // Sent before the teleport so the client knows the destination ahead of the level
            // change.
            PacketDistributor.sendToPlayer(player, new SpaceHandoffPayload(to.dimension(), position, velocity));
        }
        // Hand the view over first; undone below if the teleport fails.
        SpaceView.handOver(player, to);
        // teleport may return a different player object; later state is set on that one.
        ServerPlayer moved = player.teleport(new TeleportTransition(to, position, velocity,
                0.0f, 0.0f, Relative.ROTATION, TeleportTransition.DO_NOTHING));
        // A null result or a player left in another level counts as failure.
        if (moved == null || moved.level() != to) {
            // The teleport failed: give the view back.
            SpaceView.handOver(player, null);
            return false;
        }
        // Set after the teleport so it overrides whatever movement the teleport left.
        moved.setKnownMovement(knownStep);
        // Recorded only on success; a failed move leaves the previous handoff in place.
        flyer.last = new Handoff(tick, clock, body, eye, from, fromPosition, fromMove, to.dimension(), position, velocity, snapshot);
        return true;
    }

    // --- Shared, per tick --------------------------------------------

    private static Now now(MinecraftServer server, int tick, double clock) {
        Now cached = now;
        StarSystem system = SystemWorld.home(server).system();
        // Clock is compared exactly; any change, even a small one, rebuilds the shared state.
        if (cached != null && cached.serverTick() == tick && cached.clock() == clock && cached.system() == system) {
            return cached;
        }
        SystemState at = state(server, system, clock);
        SpaceWorlds.Provider worlds = SpaceWorlds.get();
        Map<String, Landing> landings = new HashMap<>();
        List<Landing> landingList = new ArrayList<>();
        Map<String, Vec3d> velocities = new HashMap<>();
        List<Approach.Near> nears = new ArrayList<>();
        Star primary = system.primary();
        // The primary star sits at the origin and can only be kept out of, never landed on.
        nears.add(new Approach.Near(primary.id(), Vec3d.ZERO, primary.radiusBlocks() * KEEP_OUT, false));
        for (int i = 0; i < at.size(); i++) {
            String id = at.id(i);
            Vec3d centre = at.position(i);
            velocities.put(id, at.velocity(i));
            // Black holes keep a velocity entry but get no near entry, so approach never pushes or
            // lands for them.
            if (at.body(i) != null && at.body(i).kind() == BodyKind.BLACK_HOLE) {
                continue;
            }
            // Bodies with no frame are kept-out spheres of KEEP_OUT radii, e.g. a radius of 100
            // gives a 120-block shell.
            PlanetFrame frame = at.body(i) == null ? null : worlds.frameOf(server, id);
            if (frame == null) {
                nears.add(new Approach.Near(id, centre, at.radius(i) * KEEP_OUT, false));
                continue;
            }
            SpaceBands bands = new SpaceBands(frame);
            PlanetPose pose = PlanetPose.of(at, i, frame, worlds.referenceX(server, id), clock);
            Landing landing = new Landing(i, id, frame, bands, pose,
                    frame.centreDistance(bands.departLine()), frame.centreDistance(bands.arriveLine()));
            landings.put(id, landing);
            landingList.add(landing);
            nears.add(new Approach.Near(id, centre, landing.arriveRadius(), true));
        }
        Now made = new Now(server, tick, clock, system, scale, at,
                Map.copyOf(velocities), Map.copyOf(landings), List.copyOf(landingList), List.copyOf(nears));
        now = made;
        return made;
    }

    static String name(StarSystem system, String id) {
        // Falls back from body name to star name to the raw id, so a name is always shown.
        return system.body(id).map(Body::name).or(() -> system.star(id).map(Star::name)).orElse(id);
    }
}
