/*
 * Makes mobs follow a player through a doorway. One server-side instance keeps trails keyed by mob
 * UUID; PortalCrossing's listener adds and ends them, and the server tick drives and expires them.
 * When a player crosses, mobs within RANGE of the entry doorway's centre start a trail stamped
 * with the current tick, if they target the player or are pets he owns. Each tick, every trailed
 * mob is sent to a point just behind its doorway. A trail is dropped when its mob is gone, too
 * old, or no longer allowed to follow. When a trailed mob crosses, its trail ends and the follow
 * is counted. Server stop resets everything.
 */
package com.melnevex.portals.mobs;

import com.melnevex.portals.crossing.PortalCrossing;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.Vec3d;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Mobs follow through doorways: when a player walks through one, mobs near it that were after the
 * player, and pets following their owner, remember the doorway (a trail), walk through it after
 * the player, and take up the chase on the far side. A teleport starts no trail.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class MobFollow {
    /** How far from the doorway a mob may be and still follow. */
    static final double RANGE = 24.0;
    /** How long a trail is followed before the mob gives up. */
    static final long TRAIL_TICKS = 600L;
    /** Walking speed towards the doorway, as a factor of the mob's own. */
    static final double SPEED = 1.2;

    /**
     * The only instance. Its crossing listener is added when the class loads.
     */
    private static final MobFollow SERVER = new MobFollow();

    static {
        PortalCrossing.addListener(SERVER::crossed);
    }

    /** Why a mob follows. */
    public enum Reason {
        /** It was attacking the traveller. */
        TARGET,
        /** The traveller is its owner. */
        OWNER
    }

    /** A mob on its way through a doorway after someone. */
    public record Trail(Reason reason, UUID leader, PortalEndpoint doorway, long since) {
    }

    /** Counters since the server started. */
    public static final class Stats {
        /** Players' crossings seen. */
        public long crossings;
        /** Mobs that came through after their leader. */
        public long followed;
    }

    /**
     * One trail per mob: a later crossing by another player replaces the earlier trail.
     */
    private final Map<UUID, Trail> trails = new HashMap<>();
    private Stats stats = new Stats();
    /**
     * The instance's own tick count, advanced once per server tick. Trail ages are measured
     * against it, not against world time.
     */
    private long tick;

    private MobFollow() {
    }

    /** The server's follower. */
    public static MobFollow server() {
        return SERVER;
    }

    /**
     * Null when the mob is not following anyone.
     */
    public @Nullable Trail trailOf(Mob mob) {
        return trails.get(mob.getUUID());
    }

    /**
     * A new Stats object replaces this one on server stop, so a reference held from before keeps
     * the old counts.
     */
    public Stats stats() {
        return stats;
    }

    /** Whether the mob may follow anyone through a doorway for this reason. */
    public static boolean mayFollow(Mob mob, Reason reason) {
        // Dead mobs, passengers, mobs without AI and mobs that can't use portals never follow.
        if (!mob.isAlive() || mob.isPassenger() || mob.isNoAi() || !mob.canUsePortal(false)) {
            return false;
        }
        // A sitting pet won't follow its owner, but it may still follow as a TARGET.
        return reason != Reason.OWNER || !(mob instanceof TamableAnimal pet) || !pet.isOrderedToSit();
    }

    private void crossed(Entity traveller, PortalEndpoint from, PortalEndpoint to) {
        // The trail is removed on any crossing by the mob, whichever doorway it went through.
        Trail trail = trails.remove(traveller.getUUID());
        if (trail != null && traveller instanceof Mob mob) {
            // Through: the chase goes on against the leader, now in the same world.
            stats.followed++;
            // Only target followers are re-aimed; an owner's pet gets no target set.
            if (trail.reason() == Reason.TARGET && mob.level().getServer() != null) {
                ServerPlayer leader = mob.level().getServer().getPlayerList().getPlayer(trail.leader());
                // The leader must be online and in the level the mob has just entered.
                if (leader != null && leader.level() == mob.level()) {
                    mob.setTarget(leader);
                }
            }
            return;
        }
        // Only players start trails; a mob crossing without a trail ends here.
        if (!(traveller instanceof ServerPlayer player) || player.level().getServer() == null) {
            return;
        }
        // Counted before the level lookup, so a crossing counts even when no follower is searched
        // for.
        stats.crossings++;
        ServerLevel left = player.level().getServer().getLevel(from.dimension());
        if (left == null) {
            return;
        }
        Vec3d centre = from.center();
        // A cube extending RANGE blocks each way from the entry doorway's centre. Example: centre
        // (10, 64, 0) spans x from -14 to 34.
        AABB around = new AABB(centre.x() - RANGE, centre.y() - RANGE, centre.z() - RANGE,
                centre.x() + RANGE, centre.y() + RANGE, centre.z() + RANGE);
        for (Mob mob : left.getEntitiesOfClass(Mob.class, around, candidate -> true)) {
            Reason reason = null;
            LivingEntity target = mob.getTarget();
            // Targeting is checked first, so a pet attacking its owner follows as TARGET.
            if (target != null && target.getUUID().equals(player.getUUID())) {
                reason = Reason.TARGET;
            } else if (mob instanceof TamableAnimal pet && pet.isOwnedBy(player)) {
                reason = Reason.OWNER;
            }
            if (reason != null && mayFollow(mob, reason)) {
                // The trail records the entry doorway and the current tick, and the tick starts
                // its age.
                trails.put(mob.getUUID(), new Trail(reason, player.getUUID(), from, tick));
            }
        }
    }

    /** Walks every follower towards its doorway, and drops trails that went cold. */
    private void tick(MinecraftServer server) {
        // Advanced first. A trail stamped at tick 100 lives until tick 700 and is dropped at tick
        // 701, when the age exceeds TRAIL_TICKS.
        tick++;
        Iterator<Map.Entry<UUID, Trail>> it = trails.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Trail> entry = it.next();
            Trail trail = entry.getValue();
            ServerLevel level = server.getLevel(trail.doorway().dimension());
            // The mob is looked up only in the doorway's level, so a mob that changed level
            // without crossing drops its trail.
            Entity entity = level == null ? null : level.getEntity(entry.getKey());
            if (!(entity instanceof Mob mob) || tick - trail.since() > TRAIL_TICKS || !mayFollow(mob, trail.reason())) {
                it.remove();
                continue;
            }
            // A point a block behind the doorway: the path runs through the opening.
            Vec3d through = trail.doorway().frame().pointOf(0.5, 0, -1.0);
            // Re-issued every tick for as long as the trail lasts, at SPEED times the mob's own
            // speed.
            mob.getNavigation().moveTo(through.x(), through.y(), through.z(), SPEED);
        }
    }

    @SubscribeEvent
    static void serverTick(ServerTickEvent.Post event) {
        SERVER.tick(event.getServer());
    }

    @SubscribeEvent
    static void serverStopped(ServerStoppedEvent event) {
        // Trails, counters and the tick count all reset, so nothing carries over to the next
        // server run in the same process.
        SERVER.trails.clear();
        SERVER.stats = new Stats();
        SERVER.tick = 0;
    }
}
