package com.melnevex.portals.space.motion;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.space.MoveAllowance;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.dim.planet.PlanetTime;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.worlds.BodyWorlds;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The space motion model: horizontal displacement scaled with altitude,
 * altitude-dependent gravity, thinning air above the world top, and the
 * centre room of planets with a traversable centre.
 */
public final class SpaceMotion {

    private SpaceMotion() {}

    public static void install(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(SpaceMotion::afterTick);
        NeoForge.EVENT_BUS.addListener(SpaceCommands::register);
        MoveAllowance.register(SpaceMotion::allowance);
        modBus.addListener(SpaceMotionGameTests::registerFunctions);
        modBus.addListener(SpaceMotionGameTests::registerTests);
    }

    // --- frames --------------------------------------------------------

    /** Frame lookup for client-side levels; replaceable by the client layer. */
    private static volatile Function<Level, @Nullable PlanetFrame> clientFrames
            = SpaceMotion::clientFrame;
    /** Centre traversability per client level, as sent by the server;
     *  missing entries count as false. */
    private static final Map<ResourceKey<Level>, Boolean>
            CLIENT_CENTRES = new ConcurrentHashMap<>();

    public static void clientCentres(boolean replace,
            Map<ResourceKey<Level>, Boolean> entries) {
        if (replace) CLIENT_CENTRES.clear();
        CLIENT_CENTRES.putAll(entries);
    }

    /**
     * The level's planet frame, or null where the level is not a wrapped
     * planet. Server frames carry the body's physical geometry when one
     * is known.
     */
    public static @Nullable PlanetFrame frame(Level level) {
        // Client levels have no wrap tile or generator, so their frame comes from the replaceable
        // client lookup.
        if (level.isClientSide()) return clientFrames.apply(level);
        WrapTile tile = Wrapped.of(level);
        int sea = level.getSeaLevel();
        // Top is one past the highest buildable y, so frames need at least one block between sea
        // level and the top.
        int top = level.getMaxY() + 1;
        // Only tall planets with a traversable centre get a centre.
        boolean centre = level instanceof ServerLevel server
                && PlanetWorlds.generator(server)
                        .map(g -> g.settings().isTall() && g.settings().traversableCentre())
                        .orElse(false);
        // A level without a wrap tile, or with its top not above sea level, has no frame.
        return tile != null && top > sea
                ? new PlanetFrame(tile.blocksX(), tile.blocksZ(), sea, top, level.getMinY(), centre)
                        .withPhysical(level instanceof ServerLevel server
                                ? BodyWorlds.geometryOf(server) : null)
                : null;
    }

    /** The default client frame, built from the level's planet facts. */
    public static @Nullable PlanetFrame clientFrame(Level level) {
        int sea = level.getSeaLevel();
        int top = level.getMaxY() + 1;
        Planet planet = LocalTime.planet(level);
        // Planets narrower or shallower than 16 blocks in either direction get no client frame.
        if (planet != null && planet.width() >= 16 && planet.depth() >= 16 && top > sea)
            return new PlanetFrame(planet.width(), planet.depth(), sea, top, level.getMinY(),
                    CLIENT_CENTRES.getOrDefault(level.dimension(), false))
                    .withPhysical(PlanetTime.geometry(level.dimension()));
        return null;
    }

    /** Replaces the client frame lookup. */
    public static void installClientFrames(
            Function<Level, @Nullable PlanetFrame> frames) {
        clientFrames = Objects.requireNonNull(frames);
    }

    /** Above the curve start, 384 blocks over the sea level. */
    private static boolean aboveCurveStart(Level level, double y) {
        return y > level.getSeaLevel() + 384;
    }

    /** Above the top of the world. */
    private static boolean aboveTop(Level level, double y) {
        return y > level.getMaxY() + 1;
    }

    /** Everything coasts except a player in creative flight. */
    public static boolean coasts(Entity entity) {
        return !(entity instanceof Player player && player.getAbilities().flying);
    }

    // --- movement hooks ------------------------------------------------

    /**
     * Scales the horizontal part of self-driven movement by the altitude's
     * displacement scale. Other mover types pass unchanged.
     */
    public static Vec3 displacement(Entity entity, MoverType type, Vec3 delta) {
        if (type != MoverType.SELF) return delta;
        // Marks this tick's movement as already scaled (see afterTick).
        ((SpaceBody) entity).melnevex$setMovedAt(entity.tickCount);
        if (delta.x == 0.0 && delta.z == 0.0) return delta;
        Level level = entity.level();
        double y = entity.getY();
        // Cheap altitude check first, so the frame is only built above the curve start.
        if (!aboveCurveStart(level, y)) return delta;
        PlanetFrame frame = frame(level);
        if (frame == null) return delta;
        double scale = SpacePhysics.displacementScale(new SpaceBands(frame), y);
        // Only horizontal parts scale; vertical motion is left to gravity.
        return scale == 1.0 ? delta
                : new Vec3(delta.x * scale, delta.y, delta.z * scale);
    }

    /**
     * The entity's gravity at its altitude. Entities without gravity stay
     * at zero. On levels with a physical body the body's gravity profile
     * applies everywhere; otherwise gravity is scaled above the world top,
     * and below the sea level when the planet has a traversable centre.
     */
    public static double gravity(Entity entity, double entityGravity) {
        if (entity.isNoGravity()) return 0.0;
        if (entityGravity == 0.0) return 0.0;
        Level level = entity.level();
        double y = entity.getY();
        // A physical body's gravity profile holds at every altitude, so it takes precedence over
        // the band rules below.
        if (level instanceof ServerLevel server) {
            BodyGeometry geometry = BodyWorlds.geometryOf(server);
            if (geometry != null) {
                PlanetFrame physical = frame(level);
                if (physical != null) return SpacePhysics.gravity(physical, entityGravity, y);
            }
        } else if (PlanetTime.geometry(level.dimension()) != null) {
            PlanetFrame physical = frame(level);
            if (physical != null) return SpacePhysics.gravity(physical, entityGravity, y);
        }
        // Between sea level and the world top gravity is never scaled.
        if (!aboveTop(level, y) && y >= level.getSeaLevel()) return entityGravity;
        PlanetFrame frame = frame(level);
        // Below sea level gravity is scaled only on planets with a traversable centre.
        return frame != null && (aboveTop(level, y) || frame.traversableCentre())
                ? entityGravity * frame.gravityScale(y) : entityGravity;
    }

    /**
     * Air share for fluid-motion sites: {@code 1} below the world top and
     * for non-coasting entities, {@code 0} in vacuum, and thinning above
     * the top.
     */
    public static double air(Entity entity) {
        if (!coasts(entity)) return 1.0;
        Level level = entity.level();
        if (PlanetFacts.isVacuum(level)) return 0.0;
        double y = entity.getY();
        // Below the world top the air is full even on a frame with a physical body.
        if (!aboveTop(level, y)) return 1.0;
        PlanetFrame frame = frame(level);
        // With a physical body the air follows the pressure ratio to the world top.
        if (frame != null && frame.physical() != null) {
            return SpacePhysics.pressureShare(
                    PlanetFacts.pressureAtm(level, frame.height(y)),
                    PlanetFacts.pressureAtm(level, frame.height(frame.worldTop())));
        }
        return frame == null ? 1.0 : SpacePhysics.dragModifier(frame, new SpaceBands(frame), y);
    }

    /**
     * Air share for drag: no drag for coasting entities out of fluids in
     * the bottom 16 blocks of a planet with a traversable centre,
     * otherwise {@link #air}.
     */
    public static double dragAir(Entity entity) {
        double y = entity.getY();
        Level level = entity.level();
        // Fluids keep their drag even in the centre room.
        if (y < level.getMinY() + 16 && coasts(entity) && !entity.isInWater() && !entity.isInLava()) {
            PlanetFrame frame = frame(level);
            if (frame != null && frame.traversableCentre()) return 0.0;
        }
        return air(entity);
    }

    /**
     * Vertical control inside the centre room: jump and sneak adjust the
     * player's vertical speed.
     */
    public static void centreControl(LivingEntity entity) {
        if (!(entity instanceof Player player) || !centreRoom(player)) return;
        Vec3 motion = player.getDeltaMovement();
        double converted = SpacePhysics.centreVerticalControl(
                motion.y, player.isJumping(), player.isShiftKeyDown());
        if (converted != motion.y) {
            player.setDeltaMovement(motion.x, converted, motion.z);
        }
    }

    /** Whether the player floats freely in the centre room: coasting,
     *  not riding, sleeping or in fluid, within the bottom 16 blocks. */
    private static boolean centreRoom(Player player) {
        if (!coasts(player) || player.isSpectator() || player.isPassenger()
                || player.isSleeping() || player.isInLiquid() || player.isInFluidType()) return false;
        Level level = player.level();
        double y = player.getY();
        // Quick range test before the frame is built; inCentreRoom decides the exact bounds.
        if (y < level.getMinY() || y >= level.getMinY() + 16) return false;
        PlanetFrame frame = frame(level);
        return frame != null && SpacePhysics.inCentreRoom(frame, y);
    }

    // --- per tick ------------------------------------------------------

    /** Ticks after leaving the space above the top during which a player
     *  still counts as reentering. */
    static final int REENTRY_TICKS = 200;
    /** Added to the coast speed for the movement allowance. */
    static final double GRANT_MARGIN = 1.0;
    /** Per-tick retention of the remembered coast speed. */
    static final double GRANT_HOLD = 0.95;

    static void afterTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        Level level = entity.level();
        boolean above = aboveTop(level, entity.getY());
        ServerPlayer player = entity instanceof ServerPlayer sp ? sp : null;
        // Floating in the centre room is neither a fall nor illegal flight.
        if (player != null && centreRoom(player)) {
            player.fallDistance = 0.0;
            // Resetting flying ticks keeps the server from kicking a floating player for flying.
            if (player.connection != null) player.connection.resetFlyingTicks();
        }
        SpaceBody body = (SpaceBody) entity;
        // Below the top, only a player within the reentry window still needs the grant tracking
        // below.
        if (!above && (player == null || !reentering(player, body))) return;
        PlanetFrame frame = frame(level);
        if (frame == null) return;
        SpaceBands bands = new SpaceBands(frame);
        // Game time, not tick count, so the reentry window survives entity reloads sharing the
        // level clock.
        if (above) body.melnevex$setAboveTopAt(level.getGameTime());
        // Runs while reentering too, so the remembered coast speed keeps decaying after the player
        // drops below the top.
        if (player != null) holdGrant(player, body, bands);
        if (!above) return;
        entity.fallDistance = 0.0;
        if (player != null && player.connection != null) player.connection.resetFlyingTicks();
        if (entity.canSimulateMovement() && !entity.isPassenger() && coasts(entity)) {
            // The y at the start of the tick, so scaling and chart terms use the altitude the step
            // began from.
            double before = entity.yOld;
            // Movement that did not pass through displacement() is scaled here.
            if (body.melnevex$movedAt() != entity.tickCount) keepToTheBall(entity, frame, bands, before);
            // Without gravity there is nothing for the chart terms to correct, though the step is
            // still scaled.
            if (entity.getGravity() == 0.0) return;
            Vec3 v = entity.getDeltaMovement();
            double[] velocity = {v.x, v.y, v.z};
            // Adjusts velocity in place for the move from before to the current y.
            SpacePhysics.chartTerms(frame, before, entity.getY(), velocity);
            entity.setDeltaMovement(velocity[0], velocity[1], velocity[2]);
        }
    }

    /** Scales this tick's horizontal step after the fact. */
    private static void keepToTheBall(Entity entity, PlanetFrame frame, SpaceBands bands, double before) {
        // A step that began at or below the world top is not scaled.
        if (before <= frame.worldTop()) return;
        double scale = SpacePhysics.displacementScale(bands, before);
        if (scale == 1.0) return;
        double dx = unwrap(entity.getX() - entity.xOld, frame.blocksX());
        double dz = unwrap(entity.getZ() - entity.zOld, frame.blocksZ());
        if (dx == 0.0 && dz == 0.0) return;
        entity.setPos(entity.xOld + dx * scale, entity.getY(), entity.zOld + dz * scale);
    }

    /** The step without a wrap jump across the tile width. */
    private static double unwrap(double step, int width) {
        // Removes whole tile widths, e.g. a step of 1020 on a 1024-wide tile becomes -4.
        return step - width * Math.rint(step / width);
    }

    private static boolean reentering(ServerPlayer player, SpaceBody body) {
        // True for 200 ticks after last being above the top; before any such time is recorded, the
        // result depends on the stored default.
        return player.level().getGameTime() - body.melnevex$aboveTopAt() <= REENTRY_TICKS;
    }

    /** Remembers the player's coast speed, decaying slowly. */
    private static void holdGrant(ServerPlayer player, SpaceBody body, SpaceBands bands) {
        Vec3 moved = player.getKnownMovement();
        double speed = SpacePhysics.physicalSpeed(bands, player.getY(), moved.x, moved.y, moved.z);
        // Each tick keeps 95% of the held speed unless the current speed is higher, so after 20
        // ticks without coasting about 36% remains.
        body.melnevex$setCoastSpeed(Math.max(speed, body.melnevex$coastSpeed() * GRANT_HOLD));
    }

    /**
     * Extra movement speed allowed to a reentering player: the remembered
     * coast speed plus a margin, capped by {@link #grantCap}.
     */
    static double allowance(ServerPlayer player) {
        SpaceBody body = (SpaceBody) player;
        if (!reentering(player, body)) return 0.0;
        PlanetFrame frame = frame(player.level());
        if (frame == null) return 0.0;
        double loss = grantCap(frame);
        // The cap keeps a large held speed from granting more than twice the top's escape speed.
        return Math.min(loss, body.melnevex$coastSpeed() + GRANT_MARGIN);
    }

    /** Twice the escape speed at the world top. */
    static double grantCap(PlanetFrame frame) {
        // Uses vanilla gravity 0.08 for mu; escape speed is sqrt(2 mu / r) at the world top's
        // centre distance.
        return 2.0 * Math.sqrt(2.0 * frame.mu(0.08)
                / frame.centreDistance(frame.worldTop()));
    }

}
