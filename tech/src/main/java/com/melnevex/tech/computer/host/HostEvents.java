package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.DesktopViewers;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wires the computer host to the game.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class HostEvents {

    private HostEvents() {
    }

    @SubscribeEvent
    static void setup(FMLCommonSetupEvent event) {
        // These listeners go on the game bus, while the subscriber annotation handles the mod-bus
        // setup event.
        NeoForge.EVENT_BUS.addListener(HostEvents::tick);
        NeoForge.EVENT_BUS.addListener(HostEvents::started);
        NeoForge.EVENT_BUS.addListener(HostEvents::levelUnloaded);
        NeoForge.EVENT_BUS.addListener(HostEvents::chunkLoaded);
        NeoForge.EVENT_BUS.addListener(HostEvents::loggedOut);
        NeoForge.EVENT_BUS.addListener(HostEvents::stopped);
    }

    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the player from desktop viewing so no session outlives the connection.
        DesktopViewers.loggedOut(event.getEntity().getUUID());
    }

    /**
     * Drops all desktop viewers and shuts the kernel pool down once the server has stopped.
     */
    private static void stopped(ServerStoppedEvent event) {
        // Viewers are cleared before the pool shuts down, once the server is already stopped.
        DesktopViewers.clearAll();
        KernelPool.shutdown();
    }

    private static void tick(ServerTickEvent.Pre event) {
        MinecraftServer server = event.getServer();
        // Kernels do not run while the game's tick rate is frozen.
        if (!server.tickRateManager().runsNormally()) return;

        // existing may return null, and in that case ticking does nothing.
        KernelRegistry registry = KernelRegistry.existing(server);
        if (registry != null) registry.tick();
    }

    /** Touches the kernel registry as soon as the server has started. */
    private static void started(ServerStartedEvent event) {
        // The result is ignored; calling it here only makes the registry look itself up at start.
        KernelRegistry.existing(event.getServer());
    }

    /** Lets the kernel registry release what it holds for an unloading server level. */
    private static void levelUnloaded(LevelEvent.Unload event) {
        // Client levels fire the same event and are skipped.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        KernelRegistry registry = KernelRegistry.existing(level.getServer());
        if (registry != null) registry.levelGone(level);
    }

    /** Tells the kernel registry that a chunk of a server level has loaded. */
    private static void chunkLoaded(ChunkEvent.Load event) {
        // Client chunk loads are skipped.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        KernelRegistry registry = KernelRegistry.existing(level.getServer());
        if (registry != null) registry.chunkLoaded(level, event.getChunk().getPos());
    }
}
