/*
 * Kills entities whose path in system space crosses a black hole's capture region, judged between
 * consecutive server ticks. `tick` builds a `Capture` snapshot of the entity position and every
 * black-hole centre, swaps it into `TRACES`, and compares it with the previous snapshot. Only a
 * continuous previous snapshot gives a swept start-to-end segment; otherwise just the current
 * endpoint is tested. `creativeKick` and `movementHeadroom` expose pull-related quantities for
 * flight code, and `forget`/`clear` drop retained traces.
 */
package com.melnevex.portals.space.free.fly;

import com.melnevex.core.space.celestial.BlackHoleInfluence;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.BlackHoleProfile;
import com.melnevex.core.space.system.Body;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.SystemState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** Server-side compact-object capture from system-space Vec3d geometry. */
public final class BlackHoleHazards {
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("melnevex_portals", "black_hole"));
    /**
     * At 20 ticks per second, dividing an acceleration in units per second squared by 400 gives
     * units per tick squared.
     */
    private static final double TICK_SQUARED = 20.0 * 20.0;
    private static final double FLIGHT_DRAG = 0.91F;
    /**
     * Weak keys let removed entities be collected without an explicit `forget`; the synchronized
     * wrapper guards access from more than one thread.
     */
    private static final Map<Entity, Capture> TRACES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private BlackHoleHazards() {}
    public static Vec3d creativeKick(SpaceField field, Vec3d systemPosition, double tick) {
        // Passes `field` as the level and 0 as the server tick because only the hole list of this
        // snapshot is read.
        Capture current = capture(field, field, 0, tick, systemPosition);
        Vec3d kick = Vec3d.ZERO;
        for (Hole hole : current.holes()) {
            Vec3d pull = BlackHoleInfluence.acceleration(hole.profile(),
                    hole.gravitationalParameter(),
                    systemPosition.subtract(hole.centre()));
            kick = kick.add(pull.scale(0.0025));
        }
        return kick;
    }


    /** Worst-case retained pull converted into Creative's level-metre-per-move budget. */
    public static double movementHeadroom(SpaceField field, Vec3d systemPosition, double tick) {
        // Sums the maximum pull of every black-hole body whatever its distance, so
        // `systemPosition` and `tick` are only validated. Dividing by the scale gives level units,
        // and dividing by `1 − drag` gives the limit a constant per-tick push reaches under that
        // drag. For example, a pull of 400 gives 1 per tick; at scale 1 that becomes 1 / 0.09 ≈
        // 11.1. A zero scale yields infinity, which is returned as `Double.MAX_VALUE`.
        Objects.requireNonNull(field);
        finite(systemPosition, tick);
        double perTick = 0.0;
        for (Body body : field.system().bodies()) {
            BlackHoleProfile profile = body.blackHole();
            if (profile != null)
                perTick += profile.maxPullMetresPerSecondSquared() / TICK_SQUARED;
        }
        double allowance = perTick / field.scale() / (1.0 - FLIGHT_DRAG);
        return Double.isFinite(allowance) ? allowance : Double.MAX_VALUE;
    }

    public static void tick(Entity entity, SpaceField field, double tick) {
        Objects.requireNonNull(entity);
        Objects.requireNonNull(field);
        // Any entity that cannot be captured loses its trace, so it cannot later be paired with a
        // stale snapshot.
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()
                || entity.isRemoved() || entity.isSpectator() || !Double.isFinite(tick)) {
            forget(entity);
            return;
        }
        if (entity instanceof ServerPlayer player) {
            if (!FreeFlight.inFreeSpace(player) || player.connection == null
                    || player.isChangingDimension() || !player.connection.hasClientLoaded()) {
                forget(entity);
                return;
            }
        } else if (!FreeSpace.is(level)) {
            forget(entity);
            return;
        }
        Vec3d position = entity instanceof ServerPlayer player
                ? FreeFlight.systemPosition(player, field.scale())
                : FreeSpace.toSystem(entity.getX(), entity.getY(), entity.getZ(), field.scale());
        Capture current = capture(field, level,
                level.getServer().getTickCount(), tick, position);
        // The trace is replaced before judging, so the next tick compares against this snapshot
        // even if the entity survives.
        Capture previous = TRACES.put(entity, current);
        if (captured(previous, current)) {
            entity.hurtServer(level, entity.damageSources().source(DAMAGE), Float.MAX_VALUE);
            if (!entity.isAlive() || entity.isRemoved()) forget(entity);
        }
    }

    public static void forget(Entity entity) {
        TRACES.remove(entity);
    }
    /** Drops every retained trace. */
    public static void clear() {
        TRACES.clear();
    }

    record Hole(String id, BlackHoleProfile profile, double gravitationalParameter,
                Vec3d centre) {}
    record Capture(SpaceField field, Object level, int serverTick, double tick,
                   boolean numerical, Vec3d position, List<Hole> holes) {
        Capture {
            holes = List.copyOf(holes);
        }
    }

    static Capture capture(SpaceField field, Object level, int serverTick, double tick,
                           Vec3d position) {
        Objects.requireNonNull(field);
        finite(position, tick);
        SystemState state = field.state(tick);
        ArrayList<Hole> holes = new ArrayList<>();
        for (int i = 0; i < state.size(); i++) {
            Body body = state.body(i);
            if (body != null && body.blackHole() != null)
                holes.add(new Hole(body.id(), body.blackHole(),
                        1.0626e-06 * body.massKg(), state.position(i)));
        }
        return new Capture(field, level, serverTick, tick,
                state.numericalSnapshot() != null, position, holes);
    }

    /**
     * Snapshots count as continuous only when the field and level are identical, the server ticks
     * are consecutive, and the clock has not gone back. The clock step must also be at most 40,
     * unless both snapshots are numerical. When they are not continuous, or a hole is new, `start`
     * equals `end` and only the current point is tested.
     */
    static boolean captured(@Nullable Capture previous, Capture current) {
        boolean continuous = previous != null
                && previous.field() == current.field()
                && previous.level() == current.level()
                && (long) current.serverTick() - previous.serverTick() == 1
                && current.tick() >= previous.tick()
                && ((previous.numerical() && current.numerical())
                || current.tick() - previous.tick() <= 40.0);
        Map<String, Hole> old = new HashMap<>();
        if (continuous) for (Hole hole : previous.holes()) old.put(hole.id(), hole);
        for (Hole hole : current.holes()) {
            Vec3d end = current.position().subtract(hole.centre());
            Hole before = old.get(hole.id());
            Vec3d start = before == null ? end
                    : previous.position().subtract(before.centre());
            if (BlackHoleInfluence.captured(hole.profile(), start, end)) return true;
        }
        return false;
    }

    private static void finite(Vec3d position, double tick) {
        Objects.requireNonNull(position);
        if (!Double.isFinite(tick) || !Double.isFinite(position.x())
                || !Double.isFinite(position.y()) || !Double.isFinite(position.z()))
            throw new IllegalArgumentException("finite position and clock required");
    }
}
