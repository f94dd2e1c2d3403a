/*
 * Keeps a client-side cache of per-section surface environment values sent by the server and
 * schedules affected chunk sections for re-meshing. Listeners registered by install follow the
 * client's current level, track and untrack loaded chunks, wipe the cache on logout or level
 * change, and feed incoming payloads into the cache. Each client tick publishes the cache, centres
 * its vertical window on the player and marks at most REMESHES_PER_TICK dirty sections for
 * rebuild. sample reads the cache's view for any block position, and activeLevel, CACHE and the
 * remesh counter are static state shared by all of these paths.
 */
package com.melnevex.core.client.surface;

import com.melnevex.core.surface.SurfaceEnvironmentCache;
import com.melnevex.core.surface.SurfaceEnvironmentPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jspecify.annotations.Nullable;

public final class SurfaceEnvironmentClient {
    /**
     * Caps how many sections tick hands to setSectionDirty per tick, so a burst of updates is
     * spread over several ticks instead of rebuilding everything at once.
     */
    public static final int REMESHES_PER_TICK = 4;
    private static final SurfaceEnvironmentCache CACHE = new SurfaceEnvironmentCache();
    private static @Nullable ClientLevel activeLevel;
    private static long remeshes;
    /**
     * Shared result for sections with no cached value; valid false lets callers tell "no data"
     * apart from genuine zero readings.
     */
    private static final Sample MISSING = new Sample(false, 0, 0, 0, 0);

    private SurfaceEnvironmentClient() {}

    public static Sample sample(BlockPos position) {
        SurfaceEnvironmentCache.View state = CACHE.view();
        SurfaceEnvironmentCache.Value value = state.values().get(
            new SurfaceEnvironmentCache.Section(position.getX() >> 4, position.getY() >> 4, position.getZ() >> 4)
        );
        return value == null
            ? MISSING
            : new Sample(true, value.groundY(), value.rockTemperatureC(), value.pressureAtm(), value.revision());
    }

    public static void install(IEventBus modBus) {
        modBus.addListener(SurfaceEnvironmentClient::register);
        NeoForge.EVENT_BUS.addListener(SurfaceEnvironmentClient::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        NeoForge.EVENT_BUS.addListener((LevelEvent.Load event) -> {
            // Only client levels count, and only a different level triggers a reset, so repeated
            // load events for the same level keep the cached values.
            if (event.getLevel() instanceof ClientLevel level && activeLevel != level) changeLevel(level);
        });
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() == activeLevel) clear();
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            if (!(event.getLevel() instanceof ClientLevel level)) return;
            // A chunk may load before the level load event or the next tick notices the new level,
            // so the switch happens here first; otherwise the chunk would be tracked and then
            // wiped by the reset in changeLevel.
            if (activeLevel != level) changeLevel(level);
            ChunkPos position = event.getChunk().getPos();
            CACHE.track(position.x(), position.z());
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload event) -> {
            if (event.getLevel() != activeLevel) return;
            ChunkPos position = event.getChunk().getPos();
            CACHE.untrack(position.x(), position.z());
            CACHE.publish();
        });
    }

    private static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(SurfaceEnvironmentPayload.TYPE, (payload, context) -> {
            ClientLevel level = Minecraft.getInstance().level;
            // Drops payloads when there is no level, when the level is not the tracked one, or
            // when the payload names another dimension, so packets from a previous dimension
            // cannot land in the new cache.
            if (level == null || level != activeLevel || !level.dimension().identifier().equals(payload.dimension())) return;
            // The window is refreshed before accept so the cache holds the player's current height
            // range when the value arrives.
            updateVerticalRange(Minecraft.getInstance());
            CACHE.accept(payload.dimension().toString(), payload.section(), payload.value());
        });
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // No level means the client has left the world; the cache is cleared once, while
        // activeLevel is still set, and later ticks do nothing.
        if (minecraft.level == null) {
            if (activeLevel != null) clear();
            return;
        }
        if (minecraft.level != activeLevel) changeLevel(minecraft.level);
        updateVerticalRange(minecraft);
        CACHE.publish();
        // takeDirty is asked for at most REMESHES_PER_TICK sections, and each one returned is
        // marked for rebuild and counted.
        for (var section : CACHE.takeDirty(REMESHES_PER_TICK)) {
            minecraft.levelExtractor.setSectionDirty(section.x(), section.y(), section.z());
            remeshes++;
        }
    }

    private static void updateVerticalRange(Minecraft minecraft) {
        if (minecraft.player == null) return;
        // The player's block Y shifted by 4 gives the section index; at Y = 70 (section 4) with
        // radius 8 the window is sections -4 to 12.
        int center = minecraft.player.blockPosition().getY() >> 4;
        int radius = 8;
        CACHE.verticalRange(center - radius, center + radius);
    }

    private static void changeLevel(ClientLevel level) {
        activeLevel = level;
        // The cache is keyed by the dimension identifier string, and the remesh counter restarts
        // with each level.
        CACHE.reset(level.dimension().identifier().toString());
        remeshes = 0;
    }

    /**
     * Forgets the level as well, so the next level load, chunk load or tick reinstalls one through
     * changeLevel.
     */
    public static void clear() {
        activeLevel = null;
        CACHE.reset("");
        remeshes = 0;
    }

    /**
     * Number of setSectionDirty calls since the last level change or clear.
     */
    public static long remeshCount() { return remeshes; }

    public record Sample(boolean valid, double groundY, double rockTemperatureC, double pressureAtm, long revision) {}
}
