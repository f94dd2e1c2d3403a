/*
 * Holds a single flag that tells other code whether the server is in the middle of ticking its
 * levels. The pre-tick of any server level sets it, and the end of the server tick clears it;
 * client levels never set it.
 */
package com.melnevex.portals.dim;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Whether the server is inside its loop over the levels, where the world map must not change:
 * from the first level's tick until the end of the server tick.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class LevelLoop {
    /**
     * volatile, so a read from another thread sees the latest set or clear.
     */
    private static volatile boolean running;

    private LevelLoop() {
    }

    /** True while the levels of the server are being ticked. */
    public static boolean running() {
        return running;
    }

    /** Leaves the loop; also called when a server starts or stops so no stale state carries over. */
    public static void exit() {
        running = false;
    }

    @SubscribeEvent
    static void levelTick(LevelTickEvent.Pre event) {
        // Every server level's pre-tick sets the flag again. Only the server tick's end, or an
        // explicit exit, clears it.
        if (event.getLevel() instanceof ServerLevel) {
            running = true;
        }
    }

    @SubscribeEvent
    static void serverTickDone(ServerTickEvent.Post event) {
        exit();
    }
}
