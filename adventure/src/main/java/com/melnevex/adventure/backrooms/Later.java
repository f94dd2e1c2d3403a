/*
 * Queues delayed actions per dimension and runs them from the server's post-tick. run stores the
 * dimension key and the target game tick; tick removes every job that is due or whose level is
 * gone, then runs the due ones in queue order. register also wipes the queue and the Elevators and
 * BackroomsEvents state when a server starts or stops.
 */
package com.melnevex.adventure.backrooms;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Small server-side scheduler: delayed actions, keyed by level and game tick. */
final class Later {
    private Later() {}

    private record Job(ResourceKey<Level> level, long at, Consumer<ServerLevel> action) {}

    private static final List<Job> JOBS = new ArrayList<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(Later::tick);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> forgetAll());
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> forgetAll());
    }

    /** Runs {@code action} in the level in {@code delay} game ticks. */
    static void run(ServerLevel level, int delay, Consumer<ServerLevel> action) {
        // Jobs run only when tick passes over them, so even a delay of 0 waits for that pass.
        JOBS.add(new Job(level.dimension(), level.getGameTime() + delay, action));
    }

    /** Clears every piece of per-level scratch state. */
    static void forgetAll() {
        JOBS.clear();
        Elevators.forget();
        BackroomsEvents.forget();
    }

    private static void tick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) {
            return;
        }
        List<Job> due = new ArrayList<>();
        // Due jobs are removed first and run afterwards, so an action may queue new jobs without
        // touching the list mid-filter; such jobs wait for a later tick.
        JOBS.removeIf(job -> {
            ServerLevel level = event.getServer().getLevel(job.level());
            // Jobs for a level the server no longer has are discarded.
            if (level == null) {
                return true;
            }
            // The due test uses the target level's own game time.
            if (job.at() <= level.getGameTime()) {
                due.add(job);
                return true;
            }
            return false;
        });
        for (Job job : due) {
            ServerLevel level = event.getServer().getLevel(job.level());
            if (level != null) {
                job.action().accept(level);
            }
        }
    }
}
