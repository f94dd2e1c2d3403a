/*
 * Keeps live portal-world levels in step with the catalog stored in PortalWorldData. ensureLoaded
 * returns a level that is already in the server's world map, or builds one through create; the
 * restore, createAndRecord and adoptAndRecord paths feed catalog definitions into that flow or
 * write new entries. delete and unload take a level back out of the world map after a chain of
 * refusal checks, then save it, post the unload event and close it. Two in-memory sets are shared
 * across these paths: created limits unload and delete to levels built here, and closeFailed
 * blocks reloading or deleting a key whose close threw, until reset. The methods that load, record
 * or remove levels call requireServerThread first.
 */
package com.melnevex.portals.dim;

import com.google.common.collect.ImmutableList;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * Builds, loads, adopts and removes portal-world levels on the running server.
 *
 * <p>This is the live counterpart to {@link PortalWorldData}, which only remembers them. Creation
 * derives per-dimension level data from the shared overworld data and inserts a
 * {@link ServerLevel} into {@link MinecraftServer#forgeGetWorldMap()}.</p>
 *
 * <p><b>Server-thread only.</b> Every public entry point that touches levels checks this.</p>
 */
public final class RuntimeDimensionManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Dimensions this manager created this session; unloads are refused on anything else. */
    private final Set<ResourceKey<Level>> created = new LinkedHashSet<>();

    /** Dimensions whose close failed; loading them again is refused until restart. */
    private final Set<ResourceKey<Level>> closeFailed = new HashSet<>();

    /**
     * Returns a copy in creation order, so callers can iterate it while delete or unload changes
     * the set.
     */
    public List<ResourceKey<Level>> createdDimensions() {
        return List.copyOf(created);
    }

    /** Whether this manager owns {@code key}. */
    public boolean isMelneVexCreated(ResourceKey<Level> key) {
        return created.contains(key);
    }

    /** Whether a level is already present at {@code key}. */
    public boolean isLoaded(MinecraftServer server, ResourceKey<Level> key) {
        return server.forgeGetWorldMap().containsKey(key);
    }

    /** Whether the level at {@code key} has finished loading; currently the same as being present. */
    public boolean isReady(MinecraftServer server, ResourceKey<Level> key) {
        return isLoaded(server, key);
    }

    /** Loads a catalogued dimension on demand, creating it if it has never run. Server thread. */
    public Optional<ServerLevel> ensureLoaded(MinecraftServer server, Identifier dimensionId) {
        requireServerThread(server);
        ResourceKey<Level> key = levelKey(dimensionId);
        // The world map is checked before the catalog, so a level that is present but not
        // catalogued is still returned.
        ServerLevel existing = server.forgeGetWorldMap().get(key);
        if (existing != null) {
            return Optional.of(existing);
        }
        // computeIfAbsent supplies empty saved data on first use, so a fresh world takes the
        // not-in-catalog branch instead of failing.
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Optional<DimensionDefinition> definition = data.catalog().get(dimensionId);
        if (definition.isEmpty()) {
            LOGGER.warn("MelneVex portals: {} is not in the catalog, so it cannot be loaded", dimensionId);
            return Optional.empty();
        }
        // The catalogued definition goes through the overload below, which repeats the thread
        // check and the world-map lookup.
        return ensureLoaded(server, definition.get());
    }

    /** Loads {@code definition}, creating its level if it is not already present. Server thread. */
    public Optional<ServerLevel> ensureLoaded(MinecraftServer server, DimensionDefinition definition) {
        requireServerThread(server);
        ResourceKey<Level> key = definition.levelKey();
        // A present level is returned as-is for both runtime-owned and external definitions, so
        // this also adopts levels that something else already put in the map.
        ServerLevel existing = server.forgeGetWorldMap().get(key);
        if (existing != null) {
            LOGGER.debug("MelneVex portals: adopting already-present level {}", key.identifier());
            return Optional.of(existing);
        }
        // External definitions are only returned when already present; this manager does not build
        // them.
        if (!definition.isRuntimeOwned()) {
            LOGGER.warn("MelneVex portals: external dimension {} is not loaded; its owner must restore it",
                    definition.id());
            return Optional.empty();
        }
        if (closeFailed.contains(key)) {
            LOGGER.warn("MelneVex portals: {} failed to close earlier; restart the server before loading it again",
                    definition.id());
            return Optional.empty();
        }
        // The catalog is read before creation, so the PortalCommandHooks.syncToEveryone call runs
        // only for definitions that were already catalogued. createAndRecord adds its definition
        // only after this returns, so its first build does not reach that call from here.
        boolean catalogued = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE)
                .catalog().contains(definition.id());
        ServerLevel level;
        // create reports failure by throwing. Any RuntimeException is logged and becomes an empty
        // result, so callers of ensureLoaded only see Optional.empty().
        try {
            level = create(server, definition);
        } catch (RuntimeException failure) {
            LOGGER.error("MelneVex portals: failed to create dimension {}", definition.id(), failure);
            return Optional.empty();
        }
        if (catalogued) {
            PortalCommandHooks.syncToEveryone(server);
        }
        return Optional.of(level);
    }

    /** Inserts a freshly built level into the server's world map. Server thread. */
    private ServerLevel create(MinecraftServer server, DimensionDefinition definition) {
        // The stem comes from RuntimeLevelFactory, and the seed is the stem's override when there
        // is one, otherwise the world-gen seed. The level data is derived from the overworld data
        // rather than stored separately for this dimension.
        ResourceKey<Level> key = definition.levelKey();
        LevelStem stem = RuntimeLevelFactory.buildStem(server, definition);
        long seed = stem.seedOverride().orElseGet(
                () -> server.getWorldGenSettings().options().seed());
        DerivedLevelData levelData = new DerivedLevelData(
                server.getWorldData(), server.getWorldData().overworldData());
        ServerLevel level = new ServerLevel(
                server,
                RuntimeLevelFactory.levelExecutor(),
                MinecraftServerInternals.storageSource(server),
                levelData,
                key,
                stem,
                server.getWorldData().isDebugWorld(),
                BiomeManager.obfuscateSeed(seed),
                ImmutableList.of(),
                false);
        // The level enters the world map before the setup steps below, so load-event listeners see
        // it as present. markWorldsDirty follows each world-map change in this class.
        server.forgeGetWorldMap().put(key, level);
        server.markWorldsDirty();
        try {
            level.getWorldBorder().setAbsoluteMaxSize(server.getAbsoluteMaxWorldSize());
            server.getPlayerList().addWorldborderListener(level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            // Tickets saved by an earlier run of this dimension, forced-chunk ones included, are
            // reactivated so that chunks held before an unload or restart are held again. get
            // returns null when there is no saved ticket data.
            TicketStorage savedTickets = level.getDataStorage().get(TicketStorage.TYPE);
            if (savedTickets != null) {
                savedTickets.activateAllDeactivatedTickets();
                ForcedChunkManager.activateAllDeactivatedTickets(level, savedTickets);
            }
            // The key joins created only after every setup step has succeeded, so a failed build
            // is never counted as owned.
            created.add(key);
            LOGGER.info("MelneVex portals: created dimension {} ({} generator, seed {})",
                    key.identifier(), definition.generator().kind(), seed);
            return level;
        } catch (RuntimeException failure) {
            server.forgeGetWorldMap().remove(key, level);
            server.markWorldsDirty();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            try {
                level.close();
            } catch (IOException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    /** Loads every catalogued dimension at startup, honoring lazy-dimension restore rules. */
    public int restoreAtStartup(MinecraftServer server) {
        // The predicate accepts every id, so the only filters are ownership, presence and the lazy
        // rules.
        return restoreAtStartup(server, id -> true);
    }

    /** As {@link #restoreAtStartup(MinecraftServer)}, restricted to dimensions {@code only} accepts. */
    public int restoreAtStartup(MinecraftServer server, Predicate<Identifier> only) {
        requireServerThread(server);
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        LazyDimensionData lazy = LazyDimensionData.get(server);
        // With lazy startup off, every runtime-owned dimension that is not present is restored,
        // and a fixed reason string goes to the debug log.
        boolean lazyStartup = LazyDimensions.lazyStartup();
        int restored = 0;
        int waiting = 0;
        // Walks the catalog in creation order and skips external definitions, ids that only
        // rejects, and levels that are already present.
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            if (!definition.isRuntimeOwned() || !only.test(definition.id())
                    || isLoaded(server, definition.levelKey())) {
                continue;
            }
            Optional<String> why = lazyStartup ? lazy.whyRestore(definition.id()) : Optional.of("lazy startup is off");
            if (why.isEmpty()) {
                // Left unloaded until something asks for it.
                waiting++;
                continue;
            }
            // Failures are logged inside ensureLoaded and are not counted. Example: five missing
            // runtime dimensions, two of them with a restore reason and one of those failing to
            // build, gives restored 1 and waiting 3.
            if (ensureLoaded(server, definition).isPresent()) {
                restored++;
                LOGGER.debug("MelneVex portals: restored {} at startup: {}", definition.id(), why.get());
            }
        }
        LOGGER.info("MelneVex portals: restored {} dimension(s) at startup; {} wait until something needs them",
                restored, waiting);
        return restored;
    }

    /**
     * Re-loads every runtime-owned catalogued dimension that is not already present, without the
     * lazy-restore rules of {@link #restoreAtStartup(MinecraftServer)}.
     */
    public int restoreFromCatalog(MinecraftServer server) {
        requireServerThread(server);
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        int restored = 0;
        // Same walk as restoreAtStartup, but with no filter and no lazy rules, and it logs only
        // when something was restored.
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            if (!definition.isRuntimeOwned() || isLoaded(server, definition.levelKey())) {
                continue;
            }
            if (ensureLoaded(server, definition).isPresent()) {
                restored++;
            }
        }
        if (restored > 0) {
            LOGGER.info("MelneVex portals: restored {} dimension(s) from the catalog", restored);
        }
        return restored;
    }

    /**
     * Loads {@code definition} and records it in the catalog only if creation succeeds (server
     * thread).
     */
    public Optional<ServerLevel> createAndRecord(MinecraftServer server, DimensionDefinition definition) {
        requireServerThread(server);
        // An external definition here is a caller error, reported by exception rather than by an
        // empty result.
        if (!definition.isRuntimeOwned()) {
            throw new IllegalArgumentException("createAndRecord requires a runtime-owned definition");
        }
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // Also refuses an id whose level is present but not catalogued; adoptAndRecord is the path
        // that records such levels.
        if (data.catalog().contains(definition.id()) || isLoaded(server, definition.levelKey())) {
            // Creating again must not replace the recorded generator settings.
            return Optional.empty();
        }
        // The quarantine check comes after the duplicate check, so an id that is already
        // catalogued returns empty without the warning.
        if (data.isQuarantined(definition.id())) {
            LOGGER.warn("MelneVex portals: {} names a saved world this build cannot read; pick another name",
                    definition.id());
            return Optional.empty();
        }
        // put and touch run only when a level was returned, so a failed creation leaves no catalog
        // entry behind.
        Optional<ServerLevel> createdLevel = ensureLoaded(server, definition);
        if (createdLevel.isPresent()) {
            data.catalog().put(definition);
            data.touch();
        }
        return createdLevel;
    }

    /**
     * Adopts an already-loaded dimension the catalogue has not seen, such as a {@code minecraft:*}
     * world or one another mod created, and records it. Server thread only.
     */
    public Optional<DimensionDefinition> adoptAndRecord(MinecraftServer server, Identifier dimensionId) {
        requireServerThread(server);
        ResourceKey<Level> key = levelKey(dimensionId);
        // Only levels already in the world map can be adopted; an id that is not loaded gives an
        // empty result.
        ServerLevel level = server.forgeGetWorldMap().get(key);
        if (level == null) {
            return Optional.empty();
        }
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Optional<DimensionDefinition> known = data.catalog().get(dimensionId);
        // An id that is already catalogued is returned unchanged, so repeated adoption keeps a
        // single entry and does not allocate another ordinal.
        if (known.isPresent()) {
            return known;
        }
        // A dimension type with no registry key cannot be recorded, so this throws to the caller
        // before anything is written to the catalog.
        ResourceKey<DimensionType> type = level.dimensionTypeRegistration().unwrapKey()
                .orElseThrow(() -> new IllegalStateException(
                        "loaded dimension " + dimensionId + " has an unregistered dimension type"));
        DimensionDefinition definition = DimensionDefinition.adoptExisting(
                dimensionId,
                type,
                data.catalog().allocateOrdinal());
        data.catalog().put(definition);
        data.touch();
        return Optional.of(definition);
    }

    /** Removes a dimension without force. See {@link #delete(MinecraftServer, Identifier, boolean)}. */
    public Optional<String> delete(MinecraftServer server, Identifier dimensionId) {
        return delete(server, dimensionId, false);
    }

    /**
     * Removes a catalogued runtime dimension without deleting its save directory.
     *
     * @param force also remove a dimension that players logged out inside; those players go to
     *              their spawn at their next login
     * @return empty on success, or a human-readable refusal.
     */
    public Optional<String> delete(MinecraftServer server, Identifier dimensionId, boolean force) {
        // Each refusal up to the portal check returns before anything is changed. The order is:
        // catalog membership, ownership, earlier close failure, then the level's ownership,
        // ticking state and occupants, then offline residents and portal links.
        requireServerThread(server);
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Optional<DimensionDefinition> definition = data.catalog().get(dimensionId);
        if (definition.isEmpty()) {
            return Optional.of(dimensionId + " is not in the catalog");
        }
        ResourceKey<Level> key = definition.get().levelKey();
        if (!definition.get().isRuntimeOwned()) {
            return Optional.of(dimensionId + " is externally owned; remove its datapack or mod instead");
        }
        if (closeFailed.contains(key)) {
            return Optional.of(dimensionId + " failed to close earlier; restart before removing it");
        }
        ServerLevel level = server.forgeGetWorldMap().get(key);
        // A loaded level missing from created was not built by this manager, or was built before a
        // reset, and is refused. A catalogued dimension that is not loaded skips every level step
        // and is only dropped from the catalog and the lazy data.
        if (level != null && !created.contains(key)) {
            return Optional.of(dimensionId + " is loaded but was not built by this manager");
        }
        if (level != null) {
            // Removal is refused while the level loop runs or this level is inside its tick;
            // command blocks run during ticks, so they cannot delete.
            if (LevelLoop.running() || level.isHandlingTick()) {
                return Optional.of("levels are ticking; " + dimensionId
                        + " can only be deleted between ticks (from chat, the console or a function, not a command block)");
            }
            long occupants = level.players().size();
            if (occupants > 0) {
                return Optional.of(occupants + " player(s) are inside " + dimensionId
                        + "; move them out first");
            }
        }
        LazyDimensionData lazy = LazyDimensionData.get(server);
        // The predicate passed here tests whether a UUID belongs to a player who is online now. A
        // non-empty result blocks deletion unless force is set.
        List<UUID> away = lazy.offlineResidents(dimensionId,
                player -> server.getPlayerList().getPlayer(player) != null);
        if (!away.isEmpty() && !force) {
            return Optional.of(away.size() + " player(s) logged out inside " + dimensionId
                    + "; they would log back in at its coordinates in the overworld. Delete it with force to send them to their spawn instead");
        }
        // Any portal endpoint in this dimension blocks deletion, even with force.
        long linkedPortals = data.portals().all().stream().filter(endpoint -> endpoint.dimension().equals(key)).count();
        if (linkedPortals > 0) {
            return Optional.of(dimensionId + " is still referenced by " + linkedPortals + " portal(s)");
        }
        if (level != null) {
            try {
                // The level is saved with flushing before it leaves the map. If the save throws,
                // nothing has been changed yet, so the level stays loaded and catalogued.
                level.save(null, true, false);
            } catch (RuntimeException failure) {
                LOGGER.error("MelneVex portals: could not save dimension {}; deletion was cancelled",
                        dimensionId, failure);
                return Optional.of("could not save " + dimensionId + "; it remains loaded and catalogued");
            }
            // Tickets are marked for closing, and remove(key, level) succeeds only if the map
            // still holds this exact level at key.
            level.getChunkSource().deactivateTicketsOnClosing();
            if (!server.forgeGetWorldMap().remove(key, level)) {
                return Optional.of(dimensionId + " changed while it was being removed; try again");
            }
            server.markWorldsDirty();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            try {
                level.close();
            } catch (IOException failure) {
                // The level has already left the world map; the catalogue entry stays so a
                // restart loads it again.
                created.remove(key);
                // The key moves from created to closeFailed, which blocks ensureLoaded and any
                // later delete until reset.
                closeFailed.add(key);
                LOGGER.error("MelneVex portals: failed to close dimension {}; restart is required before retrying deletion",
                        dimensionId, failure);
                return Optional.of("could not close " + dimensionId
                        + "; it remains catalogued and will be restored after a server restart");
            }
        }
        // From here the removal is committed: the catalog entry, the lazy data and the planet
        // listing are dropped, while the save directory stays.
        data.catalog().remove(dimensionId);
        data.touch();
        if (!away.isEmpty()) {
            // Reached only with force set and offline residents present; evict receives exactly
            // the listed UUIDs.
            lazy.evict(dimensionId, away);
            LOGGER.warn("MelneVex portals: deleted {} with {} player(s) logged out inside; they go to their spawn at their next login: {}",
                    dimensionId, away.size(), away);
        }
        lazy.forget(dimensionId);
        PlanetWorlds.forgetListing(dimensionId);
        // Runs even when the level was not loaded, in which case the key was usually not in
        // created anyway.
        created.remove(key);
        LOGGER.info("MelneVex portals: removed {} from the catalog; its save directory was left in place",
                dimensionId);
        return Optional.empty();
    }

    /**
     * Unloads a loaded runtime dimension when nothing is inside it and no chunk work or lasting
     * tickets hold it. Returns {@code Optional.empty()} on success, or a human-readable refusal.
     */
    public Optional<String> unload(MinecraftServer server, Identifier dimensionId) {
        // All refusals are checked before the save. After it, only a concurrent map change or a
        // close failure can still stop the unload, and in no case is the catalog entry touched.
        requireServerThread(server);
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Optional<DimensionDefinition> definition = data.catalog().get(dimensionId);
        if (definition.isEmpty() || !definition.get().isRuntimeOwned()) {
            return Optional.of(dimensionId + " is not a runtime dimension in the catalog");
        }
        ResourceKey<Level> key = definition.get().levelKey();
        ServerLevel level = server.forgeGetWorldMap().get(key);
        if (level == null) {
            return Optional.of(dimensionId + " is not loaded");
        }
        if (!created.contains(key)) {
            return Optional.of(dimensionId + " was not built by this manager");
        }
        if (LevelLoop.running() || level.isHandlingTick()) {
            return Optional.of("levels are ticking; " + dimensionId
                    + " can only be unloaded between ticks");
        }
        // Unlike delete, unload has no force option and does not look at offline residents or
        // portal links; it only requires the level to be empty.
        if (!level.players().isEmpty()) {
            return Optional.of(level.players().size() + " player(s) are inside " + dimensionId);
        }
        // A level with saving turned off is kept loaded, because unloading it would lose its
        // state.
        if (level.noSave()) {
            return Optional.of("saving is off, so " + dimensionId + " stays loaded");
        }
        // Checks both the vanilla force-loaded chunk set and the NeoForge forced-chunk tickets.
        if (!level.getForceLoadedChunks().isEmpty() || ForcedChunkManager.hasForcedChunks(level)) {
            return Optional.of(dimensionId + " has forced chunks");
        }
        if (LazyDimensions.holdsLastingTickets(level)) {
            return Optional.of(dimensionId + " holds tickets that never expire, such as a doorway view");
        }
        // Pending chunk loads or saves in the chunk map block the unload, so work is not cut off
        // by close.
        if (level.getChunkSource().chunkMap.hasWork()) {
            return Optional.of(dimensionId + " is still loading or saving chunks");
        }

        try {
            level.save(null, true, false);
        } catch (RuntimeException failure) {
            LOGGER.error("MelneVex portals: could not save dimension {}; it stays loaded",
                    dimensionId, failure);
            return Optional.of("could not save " + dimensionId + "; it stays loaded");
        }

        if (!server.forgeGetWorldMap().remove(key, level)) {
            return Optional.of(dimensionId + " changed while it was being unloaded; try again");
        }
        level.getChunkSource().deactivateTicketsOnClosing();
        server.markWorldsDirty();
        // created drops the key before close, so if close throws, the key is left only in
        // closeFailed. The catalog entry stays, so a restart loads the dimension again.
        created.remove(key);
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        try {
            level.close();
        } catch (IOException failure) {
            closeFailed.add(key);
            LOGGER.error("MelneVex portals: failed to close dimension {}; it stays catalogued and loads again after a restart",
                    dimensionId, failure);
            return Optional.of("could not close " + dimensionId + "; restart the server before using it again");
        }
        return Optional.empty();
    }

    /** Forgets all tracked levels. */
    public void reset() {
        // Clears both sets. This lifts every closeFailed block, and every level that is still
        // loaded becomes unowned for unload and delete.
        created.clear();
        closeFailed.clear();
    }

    /**
     * Throws IllegalStateException off the server thread. The message names dimension creation
     * even when the caller is delete or unload.
     */
    private void requireServerThread(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException(
                    "MelneVex portals: dimension creation must run on the server thread, but was called from "
                            + Thread.currentThread().getName());
        }
    }

    /**
     * Used by ensureLoaded and adoptAndRecord to turn an identifier into its world-map key under
     * the dimension registry.
     */
    public static ResourceKey<Level> levelKey(Identifier dimensionId) {
        return ResourceKey.create(Registries.DIMENSION, dimensionId);
    }
}
