package com.melnevex.tech.reality;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * What a powered Zone Projector makes true: a held zone with spawns blocked stops hostile mobs
 * from spawning naturally inside its cube.
 *
 * <p>Projectors keep renewing their holds; a hold not renewed within {@link #LIFE_TICKS} stops
 * counting, so a zone lapses by itself once its projector stops renewing it.
 */
public final class ZoneRules {

    // How long after its last renewal a hold still blocks spawns.
    static final int LIFE_TICKS = 40;

    // An unchanged hold renewed more recently than this is not published again.
    static final int REPUBLISH_TICKS = 20;

    /**
     * heldAt is the game time of the last publish, not of every call; renewals inside the
     * republish window leave it unchanged.
     */
    private record Zone(BlockPos centre, int radius, boolean noSpawns, long heldAt) {

        boolean covers(double x, double y, double z) {
            // Inclusive of the outer faces of the cube of blocks around the centre.
            return Math.abs(x - (centre.getX() + 0.5)) <= radius + 0.5
                    && Math.abs(y - (centre.getY() + 0.5)) <= radius + 0.5
                    && Math.abs(z - (centre.getZ() + 0.5)) <= radius + 0.5;
        }
    }

    // Held zones per dimension, keyed by packed centre position.
    private static final Map<ResourceKey<Level>, Map<Long, Zone>> HELD = new HashMap<>();

    // Read by the spawn check; replaced whole on each change, never edited in place.
    private static volatile Map<ResourceKey<Level>, List<Zone>> published = Map.of();

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ZoneRules::onSpawnCheck);
        NeoForge.EVENT_BUS.addListener(ZoneRules::onServerStopped);
    }

    static void hold(ServerLevel level, BlockPos centre, int radius, boolean noHostileSpawns) {
        hold(level.dimension(), level.getGameTime(), centre, radius, noHostileSpawns);
    }

    /**
     * A call repeating the same radius and flag within REPUBLISH_TICKS is skipped. Since 20 is
     * below LIFE_TICKS of 40, a projector renewing every tick keeps its hold live with one publish
     * per 20 ticks. A negative gap after a clock jump always republishes.
     */
    static void hold(ResourceKey<Level> level, long now, BlockPos centre, int radius, boolean noHostileSpawns) {
        Map<Long, Zone> zones = HELD.computeIfAbsent(level, k -> new HashMap<>());
        Zone was = zones.get(centre.asLong());
        boolean fresh = was != null
                && was.radius == radius
                && was.noSpawns == noHostileSpawns
                && now - was.heldAt >= 0L
                && now - was.heldAt < REPUBLISH_TICKS;
        // Any change in radius or flag publishes at once.
        if (!fresh) {
            zones.put(centre.asLong(), new Zone(centre.immutable(), radius, noHostileSpawns, now));
            publish();
        }
    }

    /** Drops a hold. */
    static void release(ServerLevel level, BlockPos centre) {
        release(level.dimension(), centre);
    }

    static void release(ResourceKey<Level> level, BlockPos centre) {
        Map<Long, Zone> zones = HELD.get(level);
        if (zones != null && zones.remove(centre.asLong()) != null) {
            publish();
        }
    }

    static void clear() {
        // Forgets every zone. The published map is replaced, not emptied.
        HELD.clear();
        published = Map.of();
    }

    /**
     * Levels whose zones map became empty are left out, so the spawn check finds null for them and
     * answers no quickly.
     */
    private static void publish() {
        Map<ResourceKey<Level>, List<Zone>> snapshot = new HashMap<>();
        HELD.forEach((level, zones) -> {
            if (!zones.isEmpty()) {
                snapshot.put(level, List.copyOf(zones.values()));
            }
        });
        published = Map.copyOf(snapshot);
    }

    /**
     * Must this spawn not happen? Only a spawn-blocking hold renewed within {@link #LIFE_TICKS}
     * that covers the position answers yes; everything else answers no.
     */
    public static boolean spawnsBlocked(ServerLevel level, double x, double y, double z) {
        return spawnsBlocked(level.dimension(), level.getGameTime(), x, y, z);
    }

    static boolean spawnsBlocked(ResourceKey<Level> level, long now, double x, double y, double z) {
        List<Zone> zones = published.get(level);
        if (zones == null) {
            return false;
        }
        for (Zone zone : zones) {
            // The age test is inclusive: a hold published at tick 100 still blocks at tick 140 and
            // lapses at 141. Lapsed holds stay listed until released or the server stops.
            if (zone.noSpawns && now - zone.heldAt <= LIFE_TICKS && zone.covers(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    private static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
        // The event can fire for a non-server level accessor; such checks are ignored.
        if (!(event.getLevel().getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Monsters only.
        if (event.getEntity().getType().getCategory() != MobCategory.MONSTER) {
            return;
        }
        EntitySpawnReason how = event.getSpawnType();
        // Natural spawning, chunk generation and patrols only; commands, eggs and spawners are
        // left alone.
        if (how != EntitySpawnReason.NATURAL && how != EntitySpawnReason.CHUNK_GENERATION
                && how != EntitySpawnReason.PATROL) {
            return;
        }
        if (spawnsBlocked(level, event.getX(), event.getY(), event.getZ())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }

    /**
     * Clearing on stop keeps holds from one world out of the next one started in the same process.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }

    private ZoneRules() {
    }
}
