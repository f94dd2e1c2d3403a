/*
 * Relays game-bus events to the server's FactoryWorld. On each post-tick it advances the model
 * and, every 200 ticks, drops sites in deleted dimensions. Level load and unload, datapack reloads
 * and server stop are also passed on. Only the tick handler can create the instance; the others
 * act only once one exists.
 */
package com.melnevex.tech.sim.world;

import com.melnevex.tech.computer.host.DeletedWorlds;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Game-bus subscriptions; the logic lives in {@link FactoryWorld}. */
@EventBusSubscriber(modid = "melnevex_tech")
public final class FactoryEvents {
    private FactoryEvents() {
    }

    /**
     * LOW priority puts this handler after normal and higher priority handlers of the same
     * post-tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Calling of here builds the instance on the first tick, while the other handlers use
        // current, which never constructs.
        FactoryWorld world = FactoryWorld.of(server);
        if (world == null)
            return;
        world.tick();
        // Every 200 ticks, drop the sites of deleted dimensions.
        if (server.getTickCount() % DELETED_CHECK_INTERVAL == 0)
            world.forgetDeleted(d -> DeletedWorlds.deleted(server, d));
    }

    /**
     * With 200, the check passes at server tick counts 0, 200, 400 and so on.
     */
    private static final int DELETED_CHECK_INTERVAL = 200;

    @SubscribeEvent
    public static void levelLoaded(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            FactoryWorld world = FactoryWorld.current(level.getServer());
            if (world != null)
                world.levelLoaded(level);
        }
    }

    @SubscribeEvent
    public static void levelUnloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            FactoryWorld world = FactoryWorld.current(level.getServer());
            if (world != null)
                world.levelUnloaded(level);
        }
    }

    @SubscribeEvent
    public static void datapacks(OnDatapackSyncEvent event) {
        // Only the broadcast after a reload, not the sync to a single joining player.
        if (event.getPlayer() != null)
            return;
        FactoryWorld world = FactoryWorld.current(event.getPlayerList().getServer());
        if (world != null)
            world.reloaded();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears the static instance, so a later server in the same process builds its own.
        FactoryWorld.stopped(event.getServer());
    }
}
