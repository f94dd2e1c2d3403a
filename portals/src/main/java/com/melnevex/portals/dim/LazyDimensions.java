/*
 * Decides, once per server tick, which runtime dimensions stay loaded. tick walks the catalog in
 * creation order. An unloaded dimension is built again when it is held or watched through a
 * doorway. A loaded one that this manager created counts consecutive ticks with an empty reasons
 * set and unloads once that count reaches the idle limit. The idle counts and the hold set are
 * per-instance state shared by tick, hold, idleTicks and reset; watched and the static helpers
 * read portals and tickets from the server on every call.
 */
package com.melnevex.portals.dim;

import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.logging.LogUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.TicketStorage;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;

import org.slf4j.Logger;

/**
 * Lazy mode for runtime dimensions: a loaded one that nothing has kept busy for a while is unloaded,
 * and an unloaded one is built again when a player stands before a doorway into it (or something
 * holds it). Each tick runs on the server thread after the levels have ticked.
 */
public final class LazyDimensions {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Idle ticks before a quiet runtime dimension unloads; {@code -Dmelnevex.lazy.idle} overrides. */
    private static final int DEFAULT_IDLE_TICKS = Integer.getInteger("melnevex.lazy.idle", 6_000);
    /** How far in front of a doorway a player counts as watching it. */
    private static final double WATCH_DISTANCE = 16.0;

    /**
     * The server's instance uses a scope that accepts every key, so it looks after every
     * runtime-owned dimension in the catalog.
     */
    private static final LazyDimensions INSTANCE = new LazyDimensions(DEFAULT_IDLE_TICKS, key -> true);

    /** What keeps a loaded dimension from unloading. */
    public enum Reason {
        /** A player is inside. */
        PLAYERS,
        /** Chunks are forced. */
        FORCED_CHUNKS,
        /** Tickets that never expire are held, such as a doorway view. */
        LASTING_TICKETS,
        /** Chunks are still being loaded or saved. */
        CHUNK_WORK,
        /** Chunks are loaded. */
        CHUNKS_LOADED,
        /** A player stands before a doorway that leads into it. */
        WATCHED_PORTAL,
        /** Something in this mod holds it, such as a running pregeneration. */
        HELD
    }

    private final int idleLimit;
    private final Predicate<ResourceKey<Level>> scope;
    /**
     * Consecutive quiet ticks per loaded dimension. An entry is dropped as soon as its dimension
     * has any reason to stay, is found unloaded, unloads here, or leaves the catalog.
     */
    private final Map<ResourceKey<Level>, Integer> idle = new HashMap<>();
    /**
     * Keys put here by hold(key, true). They stay across unloads and go only with hold(key, false)
     * or reset.
     */
    private final Set<ResourceKey<Level>> held = new HashSet<>();

    /**
     * @param idleLimit ticks with no reason to stay before a dimension unloads
     * @param scope     which dimensions this instance looks after
     */
    public LazyDimensions(int idleLimit, Predicate<ResourceKey<Level>> scope) {
        // A limit of zero or below becomes 1, so such an instance unloads a dimension on its first
        // quiet tick.
        this.idleLimit = Math.max(1, idleLimit);
        this.scope = scope;
    }

    /** The server's own instance. */
    public static LazyDimensions get() {
        return INSTANCE;
    }

    /**
     * Whether startup loads only the dimensions that need it; {@code -Dmelnevex.lazy.startup=false}
     * loads every one.
     */
    public static boolean lazyStartup() {
        // parseBoolean is true only for a case-insensitive "true". Any other value, including a
        // misspelling, turns lazy startup off.
        return Boolean.parseBoolean(System.getProperty("melnevex.lazy.startup", "true"));
    }

    /** Loads a runtime dimension someone is about to arrive in, if it is catalogued and not loaded. */
    public static void loadForArrival(MinecraftServer server, ResourceKey<Level> key) {
        if (server.getLevel(key) != null) {
            return;
        }
        // computeIfAbsent creates the portal data when the world has none yet, so data is never
        // null here.
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // Only runtime-owned catalog entries are loaded. A key missing from the catalog, or one
        // whose entry is not runtime-owned, is left alone.
        if (data.catalog().get(key.identifier()).filter(DimensionDefinition::isRuntimeOwned).isPresent()) {
            PortalCommandHooks.manager().ensureLoaded(server, key.identifier());
        }
    }

    /** Whether the level holds tickets that never expire. */
    public static boolean holdsLastingTickets(ServerLevel level) {
        TicketStorage tickets = level.getDataStorage().get(TicketStorage.TYPE);
        // A level with no ticket storage counts as holding no lasting tickets.
        return tickets != null && tickets.anyTicket(type -> !type.doesTimeout());
    }

    /** Whether the level holds tickets that are saved with it, and so come back after a restart. */
    public static boolean holdsSavedTickets(ServerLevel level) {
        TicketStorage tickets = level.getDataStorage().get(TicketStorage.TYPE);
        // Chunks forced either by vanilla or through NeoForge's ForcedChunkManager count, as does
        // any ticket whose type persists.
        return !level.getForceLoadedChunks().isEmpty() || ForcedChunkManager.hasForcedChunks(level)
                || tickets != null && tickets.anyTicket(TicketType::persist);
    }

    /** Keeps a dimension loaded while held; it is loaded at the next tick if it is not. */
    public void hold(ResourceKey<Level> key, boolean hold) {
        // Holds are not counted: holding an already held key changes nothing, and one release ends
        // it however many times it was held.
        if (hold) {
            held.add(key);
        } else {
            held.remove(key);
        }
    }

    /** How many ticks in a row the dimension has had no reason to stay loaded. */
    public int idleTicks(ResourceKey<Level> key) {
        // Zero for a dimension that is unloaded, currently busy, or outside this instance's scope.
        return idle.getOrDefault(key, 0);
    }

    /** Everything that keeps this level loaded now; empty when it is idle. */
    public Set<Reason> reasons(ServerLevel level) {
        ResourceKey<Level> key = level.dimension();
        // Every check runs even after one has matched, so the set names every reason at once.
        Set<Reason> reasons = EnumSet.noneOf(Reason.class);
        if (!level.players().isEmpty()) reasons.add(Reason.PLAYERS);
        if (!level.getForceLoadedChunks().isEmpty() || ForcedChunkManager.hasForcedChunks(level)) {
            reasons.add(Reason.FORCED_CHUNKS);
        }
        if (holdsLastingTickets(level)) reasons.add(Reason.LASTING_TICKETS);
        if (level.getChunkSource().chunkMap.hasWork()) reasons.add(Reason.CHUNK_WORK);
        // Any loaded chunk keeps the level, so idle ticks only start counting once the chunk
        // source has let every chunk go.
        if (level.getChunkSource().getLoadedChunksCount() > 0) reasons.add(Reason.CHUNKS_LOADED);
        if (watched(level.getServer(), key)) reasons.add(Reason.WATCHED_PORTAL);
        if (held.contains(key)) reasons.add(Reason.HELD);
        return reasons;
    }

    /** Unloads dimensions idle for long enough, and loads those a doorway or a hold asks for. */
    public void tick(MinecraftServer server, RuntimeDimensionManager manager) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            ResourceKey<Level> key = definition.levelKey();
            // Dimensions that are not runtime-owned, and those outside this instance's scope, are
            // never loaded or unloaded here.
            if (!definition.isRuntimeOwned() || !scope.test(key)) {
                continue;
            }
            ServerLevel level = server.getLevel(key);
            // An unloaded level keeps no idle count. It is rebuilt only for a hold or a watching
            // player, not merely for being in the catalog.
            if (level == null) {
                idle.remove(key);
                if (held.contains(key) || watched(server, key)) {
                    manager.ensureLoaded(server, definition.id());
                }
                continue;
            }
            // Only a level this manager built may be unloaded by it.
            if (!manager.isMelneVexCreated(key) || !reasons(level).isEmpty()) {
                // A level this manager did not create, or any reason to stay, resets the count to
                // zero, so the quiet ticks must come without a break.
                idle.remove(key);
                continue;
            }
            // merge returns the new count, which is 1 on the first quiet tick. With the default
            // limit of 6000, about five minutes at 20 ticks a second, the dimension unloads on the
            // tick whose count reaches 6000.
            int quiet = idle.merge(key, 1, Integer::sum);
            if (quiet < idleLimit) {
                continue;
            }
            // When the manager refuses with a reason, the count is kept at or above the limit, so
            // the unload is tried again on every later quiet tick until it succeeds or a reason to
            // stay appears.
            Optional<String> refusal = manager.unload(server, definition.id());
            if (refusal.isEmpty()) {
                idle.remove(key);
                LOGGER.info("MelneVex portals: unloaded {} after {} idle ticks", definition.id(), quiet);
            } else {
                LOGGER.debug("MelneVex portals: {} stays loaded: {}", definition.id(), refusal.get());
            }
        }
        // Drops counts for dimensions that have left the catalog, so the map only ever keeps
        // catalogued keys.
        idle.keySet().removeIf(key -> data.catalog().get(key.identifier()).isEmpty());
    }

    /** Forgets every count and hold. */
    public void reset() {
        // After a reset, a dimension kept only by a hold may unload once it has been quiet for the
        // full limit.
        idle.clear();
        held.clear();
    }

    /**
     * Whether a player stands in front of an open doorway that leads into {@code key}, near it and
     * facing it.
     */
    private static boolean watched(MinecraftServer server, ResourceKey<Level> key) {
        PortalRegistry portals = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
        // With no doorways registered, no dimension can be watched.
        if (portals.isEmpty()) {
            return false;
        }
        for (PortalEndpoint source : portals.all()) {
            // Skips closed doorways and those already inside key. Only an open doorway in another
            // dimension whose partner lies in key can make key watched.
            if (!source.open() || source.dimension().equals(key)) continue;
            Optional<PortalEndpoint> partner = portals.partnerOf(source.id());
            if (partner.isEmpty() || !partner.get().dimension().equals(key)) continue;
            ServerLevel there = server.getLevel(source.dimension());
            // A doorway in an unloaded level has no players in front of it.
            if (there == null) continue;
            Vec3d centre = source.center();
            for (ServerPlayer player : there.players()) {
                Vec3d eye = Vec3d.of(player.getEyePosition());
                // The eye must be strictly on the front side of the frame and within 16 blocks of
                // the doorway's centre. A player behind the doorway, or in its plane, does not
                // count.
                double front = source.frame().signedDistance(eye);
                if (front <= 0 || eye.subtract(centre).length() > WATCH_DISTANCE) continue;
                // A positive dot product means the view direction is less than 90 degrees from the
                // line to the centre. Looking straight at the doorway gives a positive value;
                // turning fully away gives a negative one.
                if (Vec3d.of(player.getViewVector(1.0F)).dot(centre.subtract(eye)) > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
