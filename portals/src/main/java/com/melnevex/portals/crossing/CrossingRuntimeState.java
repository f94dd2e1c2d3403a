/*
 * Keeps per-entity, tick-stamped bookkeeping for portal crossings in four UUID-keyed maps: the
 * last observed position, a player's pending crossing request, a recently completed crossing's
 * result, and a short block on re-entering one endpoint. The pending, recent and cooldown lookups
 * drop stale entries as they read them. sweep purges every map by age, and forget or clear drop
 * entries outright.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.Vec3d;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

final class CrossingRuntimeState {
    /** Long enough for a request to wait for the replay of the player's crossing. */
    static final long REQUEST_LIFETIME_TICKS = PortalCrossingService.LEGACY_GRACE_TICKS;
    /**
     * A stored result stays reusable for 20 ticks: one stored at tick 80 is still returned at tick
     * 100, but one stored at tick 79 is not.
     */
    static final long RESULT_LIFETIME_TICKS = 20;
    static final long REENTRY_COOLDOWN_TICKS = 5;

    record Observation(ResourceKey<Level> dimension, Vec3d position, long tick) {}

    record Pending(int sequence, Identifier portal, long tick) {}

    record Recent(
        Identifier portal, Vec3d position, Vec3d velocity, float yaw, float pitch, long tick
    ) {}

    private record Cooldown(Identifier blockedEndpoint, long untilTick) {}

    private final Map<UUID, Observation> observations = new HashMap<>();
    private final Map<UUID, Pending> pending = new HashMap<>();
    private final Map<UUID, Recent> recent = new HashMap<>();
    private final Map<UUID, Cooldown> cooldowns = new HashMap<>();

    /**
     * put returns the entry it replaced, so the caller gets the previous observation while the new
     * one is recorded; the result is empty on an entity's first sighting.
     */
    Optional<Observation> observe(
        UUID entity, ResourceKey<Level> dimension, Vec3d position, long tick
    ) {
        return Optional.ofNullable(observations.put(
            entity, new Observation(dimension, position, tick)
        ));
    }

    Optional<Observation> lastObservation(UUID entity) {
        return Optional.ofNullable(observations.get(entity));
    }

    void replaceObservation(
        UUID entity, ResourceKey<Level> dimension, Vec3d position, long tick
    ) {
        observations.put(entity, new Observation(dimension, position, tick));
    }

    void request(UUID player, int sequence, Identifier portal, long tick) {
        pending.put(player, new Pending(sequence, portal, tick));
    }

    Optional<Pending> pending(UUID player, long tick) {
        Pending value = pending.get(player);
        // A request stays valid up to and including 10 ticks after it was made: one made at tick
        // 100 is still returned at tick 110 and dropped at tick 111. Without a replay due, the
        // service rejects it after six.
        if (value != null && tick - value.tick() <= REQUEST_LIFETIME_TICKS) {
            return Optional.of(value);
        }
        pending.remove(player);
        return Optional.empty();
    }

    void clearPending(UUID player) {
        pending.remove(player);
    }

    void completed(UUID player, Recent result) {
        recent.put(player, result);
    }

    /**
     * A result is returned only while it is fresh and names the same portal. A fresh result for a
     * different portal is kept, and only an expired one is removed.
     */
    Optional<Recent> recent(UUID player, Identifier portal, long tick) {
        Recent value = recent.get(player);
        if (value != null
            && tick - value.tick() <= RESULT_LIFETIME_TICKS
            && value.portal().equals(portal)) {
            return Optional.of(value);
        }
        if (value != null && tick - value.tick() > RESULT_LIFETIME_TICKS) {
            recent.remove(player);
        }
        return Optional.empty();
    }

    void blockReentry(UUID entity, Identifier destinationEndpoint, long tick) {
        cooldowns.put(
            entity, new Cooldown(destinationEndpoint, tick + REENTRY_COOLDOWN_TICKS)
        );
    }

    /**
     * The block covers only the stored endpoint. A block set at tick 100 ends at 105, so this
     * returns true for that endpoint from tick 100 through 104. At tick 105 the entry is removed
     * and false is returned.
     */
    boolean isBlocked(UUID entity, Identifier endpoint, long tick) {
        Cooldown value = cooldowns.get(entity);
        if (value == null) {
            return false;
        }
        if (tick >= value.untilTick()) {
            cooldowns.remove(entity);
            return false;
        }
        return value.blockedEndpoint().equals(endpoint);
    }

    /**
     * Drops the entity from all four maps at once.
     */
    void forget(UUID entity) {
        observations.remove(entity);
        pending.remove(entity);
        recent.remove(entity);
        cooldowns.remove(entity);
    }

    /**
     * Observations expire after a fixed 40 ticks. Each other map uses the same cutoff as its
     * lookup, so sweep never removes an entry that a lookup would still return.
     */
    void sweep(long tick) {
        observations.entrySet().removeIf(
            entry -> tick - entry.getValue().tick() > 40
        );
        pending.entrySet().removeIf(
            entry -> tick - entry.getValue().tick() > REQUEST_LIFETIME_TICKS
        );
        recent.entrySet().removeIf(
            entry -> tick - entry.getValue().tick() > RESULT_LIFETIME_TICKS
        );
        cooldowns.entrySet().removeIf(
            entry -> tick >= entry.getValue().untilTick()
        );
    }

    void clear() {
        observations.clear();
        pending.clear();
        recent.clear();
        cooldowns.clear();
    }

}
