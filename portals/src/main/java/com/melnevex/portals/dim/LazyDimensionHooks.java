package com.melnevex.portals.dim;

import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Lazy mode's glue to Minecraft's own events: the server tick, player and level saves, relocating evicted
 * players on login, and resetting process-wide state when a server starts or stops.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class LazyDimensionHooks {
    private static final Logger LOGGER = LogUtils.getLogger();

    private LazyDimensionHooks() {}

    /// After every server tick, at the lowest priority.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ServerTickEvent.Post event) {
        LazyDimensions.get().tick(event.getServer(), PortalCommandHooks.manager());
    }

    /// A player has been written to disk: remember which runtime dimension they were in, if any.
    @SubscribeEvent
    public static void playerSaved(PlayerEvent.SaveToFile event) {
        if (event.getEntity().level() instanceof ServerLevel level) {
            // A player in a level that is not runtime-owned is passed as null, which clears any
            // residency recorded earlier.
            LazyDimensionData.get(level.getServer())
                .playerSaved(event.getEntity().getUUID(), runtimeId(level.getServer(), level).orElse(null));
        }
    }

    /// A level is being saved: record whether a runtime-owned level holds forced chunks or saved tickets.
    @SubscribeEvent
    public static void levelSaved(LevelEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only runtime-owned levels are recorded; other levels never get a saved-ticket entry.
            runtimeId(level.getServer(), level).ifPresent(id -> LazyDimensionData
                .get(level.getServer())
                .levelSaved(id, LazyDimensions.holdsSavedTickets(level)));
        }
    }

    /// Move a player out of a dimension that was deleted while they were away.
    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        LazyDimensionData data = LazyDimensionData.get(player.level().getServer());
        data.takeEviction(player.getUUID()).ifPresent(from -> {
            // A player already in a dimension with the evicted id is not moved, though the
            // eviction is still used up.
            if (player.level().dimension().identifier().equals(from)) return;
            // Send them to their respawn position, as if they had died.
            TeleportTransition to = player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
            LOGGER.info(
                "MelneVex portals: {} logged out inside {}, which was deleted; sending them to {} {}",
                player.getGameProfile().name(), from, to.newLevel().dimension().identifier(), to.position()
            );
            player.teleport(to);
        });
    }

    /// Lazy-dimension and planet state are process-wide; clear them so nothing carries over between servers.
    @SubscribeEvent
    public static void starting(ServerStartingEvent event) {
        // Reset on both start and stop, so state is clean even if a previous server did not stop
        // normally.
        LevelLoop.exit();
        LazyDimensions.get().reset();
        PlanetWorlds.forgetListings();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        LevelLoop.exit();
        LazyDimensions.get().reset();
        PlanetWorlds.forgetListings();
    }

    /// The level's id when the catalogue lists it as runtime-owned, else empty.
    private static Optional<Identifier> runtimeId(MinecraftServer server, ServerLevel level) {
        Identifier dimension = level.dimension().identifier();
        // Looks up the catalogue entry and keeps its id only when the definition is runtime-owned.
        return server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).catalog().get(dimension)
            .filter(DimensionDefinition::isRuntimeOwned)
            .map(DimensionDefinition::id);
    }
}
