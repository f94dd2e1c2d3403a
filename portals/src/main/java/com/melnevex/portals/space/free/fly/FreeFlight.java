package com.melnevex.portals.space.free.fly;

import com.melnevex.core.flight.FastFlight;
import com.melnevex.core.flight.FlightSpeed;
import com.melnevex.core.space.MoveAllowance;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.SpaceWorlds;
import com.melnevex.portals.space.motion.SpaceBody;
import com.melnevex.portals.space.system.CelestialEngine;
import com.melnevex.portals.space.system.SystemWorld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Movement in free space: non-player entities are moved with the space field each tick, and
 * players get a movement allowance sized to how fast they can be moving.
 */
public final class FreeFlight {
    /** Ticks over which the largest allowance is held. */
    static final int HOLD_TICKS = 40;

    /** Factor applied over the player's own flight step. */
    static final double HEADROOM = 1.25;

    /** Blocks per tick added on top of the modelled terms. */
    static final double MARGIN = 1.0;

    /** Per-tick retention of the remembered coast speed. */
    static final double COAST_HOLD = 0.95;

    /** Ticks a surface-frame cache stays valid. */
    private static final int SURFACES_EVERY = 20;

    /** System-space origins of GameTest players, by UUID. */
    static final Map<UUID, Vec3d> TEST_ORIGINS = new ConcurrentHashMap<>();

    /** A player's held allowance and the coast speed it decays from. */
    private static final class Grant {
        /**
         * Keeps the largest target over the last HOLD_TICKS ticks, so the allowance does not drop
         * the moment speed falls.
         */
        final MaxHold held = new MaxHold(HOLD_TICKS);

        /** Remembered coast speed; NaN until the first tick. */
        double coast = Double.NaN;
    }

    private static final Map<UUID, Grant> GRANTS = new ConcurrentHashMap<>();
    /**
     * PENDING and PENDING_CARRY are parallel lists; each entity's index matches its carry's, so
     * they must always be added to and cleared together.
     */
    private static final List<Entity> PENDING = new ArrayList<>();
    private static final List<net.minecraft.world.phys.Vec3> PENDING_CARRY = new ArrayList<>();

    private static @Nullable SpaceField field;
    private static @Nullable StarSystem fieldFor;
    private static @Nullable Surfaces surfaces;

    private FreeFlight() {
    }

    public static void install(IEventBus modBus) {
        MoveAllowance.register(FreeFlight::allowance);
        NeoForge.EVENT_BUS.addListener(FreeFlight::beforeEntity);
        NeoForge.EVENT_BUS.addListener(FreeFlight::afterEntity);
        NeoForge.EVENT_BUS.addListener(FreeFlight::afterLevel);
        NeoForge.EVENT_BUS.addListener(FreeFlight::afterServer);
        NeoForge.EVENT_BUS.addListener(FreeFlightCommands::register);

        // drop per-player state on logout, and all shared state on server stop
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            GRANTS.remove(event.getEntity().getUUID());
            BlackHoleHazards.forget(event.getEntity());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            GRANTS.clear();
            PENDING.clear();
            PENDING_CARRY.clear();
            field = null;
            fieldFor = null;
            surfaces = null;
            BlackHoleHazards.clear();
        });

        modBus.addListener(FreeFlightGameTests::registerFunctions);
        modBus.addListener(FreeFlightGameTests::registerTests);
        modBus.addListener(BlackHoleGameTests::registerFunctions);
        modBus.addListener(BlackHoleGameTests::registerTests);
    }

    /** The shared space field, rebuilt when the home system changes. */
    public static SpaceField field(MinecraftServer server) {
        StarSystem system = SystemWorld.home(server).system();
        SpaceField f = field;
        // The field is compared by identity, so a new StarSystem instance rebuilds the field even
        // if its contents are the same.
        if (f == null || fieldFor != system) {
            f = new SpaceField(system, () -> CelestialEngine.snapshot(server, system.index()));
            field = f;
            fieldFor = system;
        }
        return f;
    }

    /**
     * Surface frames, cached for {@link #SURFACES_EVERY} ticks; rebuilt for another server or when
     * the tick count has gone backwards.
     */
    public static FlightFrame.Surfaces surfaces(MinecraftServer server) {
        Surfaces s = surfaces;
        long now = server.getTickCount();
        // The cache is also rebuilt when the tick count goes backwards, so a reset counter cannot
        // keep an old cache forever.
        if (s == null || s.server != server || now - s.madeAt >= SURFACES_EVERY || now < s.madeAt) {
            s = new Surfaces(server, now);
            surfaces = s;
        }
        return s;
    }

    private static final class Surfaces implements FlightFrame.Surfaces {
        final MinecraftServer server;
        final long madeAt;
        private final Map<String, @Nullable PlanetFrame> frames = new HashMap<>();
        private final Map<String, Integer> references = new HashMap<>();

        Surfaces(MinecraftServer server, long madeAt) {
            this.server = server;
            this.madeAt = madeAt;
        }

        @Override
        public @Nullable PlanetFrame frame(String bodyId) {
            // containsKey is used rather than get, so a body with no frame caches its null and is
            // not looked up again.
            if (!frames.containsKey(bodyId)) {
                frames.put(bodyId, SpaceWorlds.get().frameOf(server, bodyId));
            }
            return frames.get(bodyId);
        }

        @Override
        public int referenceX(String bodyId) {
            return references.computeIfAbsent(bodyId, id -> SpaceWorlds.get().referenceX(server, id)).intValue();
        }
    }

    /** Whether the entity is one this class moves: a non-player, non-passenger entity in free space. */
    private static boolean moves(Entity entity) {
        return entity.level() instanceof ServerLevel level
                && FreeSpace.is(level)
                && !(entity instanceof ServerPlayer)
                && entity.isLocalInstanceAuthoritative()
                && !entity.isPassenger();
    }

    private static void beforeEntity(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (moves(entity)) {
            FreeMotion.before(entity);
        }
    }

    private static void afterEntity(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.isRemoved()) {
            return;
        }
        // Entities that stay in free space but are not moved here, such as passengers or those
        // without local authority, still get black-hole hazards.
        if (!moves(entity)) {
            if (entity.level() instanceof ServerLevel level
                    && FreeSpace.is(level)
                    && !(entity instanceof ServerPlayer)) {
                BlackHoleHazards.tick(entity, field(level.getServer()), SpaceClock.now(level));
            }
            return;
        }
        ServerLevel level = (ServerLevel) entity.level();
        MinecraftServer server = level.getServer();
        SpaceField f = field(server);
        double now = SpaceClock.now(level);
        Vec3 carry = FreeMotion.coasts(entity)
                ? FreeMotion.coast(entity, f, surfaces(server), now, false)
                : FreeMotion.carry(entity, f, now, false);
        // the carry is applied once the level has finished ticking
        PENDING.add(entity);
        PENDING_CARRY.add(carry);
    }

    private static void afterLevel(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !FreeSpace.is(level)
                || PENDING.isEmpty()) {
            return;
        }
        for (int i = 0; i < PENDING.size(); i++) {
            Entity entity = PENDING.get(i);
            // An entity that was removed or changed level during the tick is skipped, though its
            // carry is still cleared.
            if (!entity.isRemoved() && entity.level() == level) {
                FreeMotion.applyCarry(entity, PENDING_CARRY.get(i));
                BlackHoleHazards.tick(entity, field(level.getServer()), SpaceClock.now(level));
            }
        }
        PENDING.clear();
        PENDING_CARRY.clear();
    }

    public static boolean inFreeSpace(ServerPlayer player) {
        return FreeSpace.is(player.level()) || TEST_ORIGINS.containsKey(player.getUUID());
    }

    /** System-frame position of the player, shifted by its GameTest origin if it has one. */
    static Vec3d systemPosition(ServerPlayer player, double scale) {
        Vec3d p = FreeSpace.toSystem(player.getX(), player.getY(), player.getZ(), scale);
        Vec3d origin = TEST_ORIGINS.get(player.getUUID());
        return origin == null ? p : p.add(origin);
    }

    /** Whether the player is flying with fast flight available. */
    static boolean cruises(ServerPlayer player) {
        return FastFlight.eligible(player)
                && player.getAbilities().flying
                && !player.isPassenger()
                && FastFlight.limit(player.level()) > 0.0;
    }

    private static void afterServer(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!inFreeSpace(player)) {
                GRANTS.remove(player.getUUID());
                BlackHoleHazards.forget(player);
                continue;
            }
            tickPlayer(player);
        }
    }

    /**
     * Per-tick upkeep for a player in free space: clears fall distance and the flying-kick counter,
     * stops elytra gliding and refreshes the held allowance.
     */
    static void tickPlayer(ServerPlayer player) {
        player.resetFallDistance();
        if (player.connection != null) {
            player.connection.resetFlyingTicks();
        }
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }
        Grant grant = GRANTS.computeIfAbsent(player.getUUID(), id -> new Grant());
        double moved = player.getKnownMovement().length();
        // On the first tick the remembered coast speed is seeded from the player's arrival coast
        // speed. After that it decays by COAST_HOLD each tick but never falls below the observed
        // movement; at 0.95, a coast of 10 drops to 9.5 the next tick.
        grant.coast = Double.isNaN(grant.coast)
                ? Math.max(moved, arriving(player))
                : Math.max(moved, grant.coast * COAST_HOLD);
        grant.held.push(target(player, grant));
        BlackHoleHazards.tick(player, field(player.level().getServer()), SpaceClock.now(player.level()));
    }

    /** The player's coast speed in blocks per tick. */
    private static double arriving(ServerPlayer player) {
        return ((SpaceBody) player).melnevex$coastSpeed() / field(player.level().getServer()).scale();
    }

    /** The larger of the held allowance and this tick's target; 0 outside free space. */
    static double allowance(ServerPlayer player) {
        if (!inFreeSpace(player)) {
            return 0.0;
        }
        Grant grant = GRANTS.get(player.getUUID());
        // The current target is included as well as the held value, so a player with no grant yet
        // still gets a correct allowance.
        return Math.max(grant == null ? 0.0 : grant.held.max(), target(player, grant));
    }

    /**
     * The movement this tick may need: the player's own speed, the dominant body's velocity,
     * {@link #MARGIN} and black-hole headroom, in blocks per tick.
     */
    static double target(ServerPlayer player, @Nullable Grant grant) {
        MinecraftServer server = player.level().getServer();
        SpaceField f = field(server);
        double scale = f.scale();
        double now = SpaceClock.now(player.level());
        Vec3d p = systemPosition(player, scale);

        double own;
        if (cruises(player)) {
            // While cruising, the allowance scales with the supercruise step for the gap to the
            // nearest body.
            own = HEADROOM * Supercruise.levelStep(Supercruise.nearest(f.state(now), p).gap(), scale,
                    FastFlight.multiplier(player));
        } else if (player.getAbilities().flying) {
            own = FlightSpeed.MAX_STEP * HEADROOM;
        } else {
            own = grant == null || Double.isNaN(grant.coast) ? arriving(player) : grant.coast;
        }
        // The dominant body's velocity is converted from system units to blocks per tick by
        // dividing by the field scale.
        double carried = f.velocity(f.dominant(p, now), now).length() / scale;
        return own + carried + MARGIN + BlackHoleHazards.movementHeadroom(f, p, now);
    }
}
