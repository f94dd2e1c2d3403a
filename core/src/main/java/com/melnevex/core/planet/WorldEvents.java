package com.melnevex.core.planet;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/** Static access to the {@linkplain WorldEventLog world's event record}. */
public final class WorldEvents {
    private WorldEvents() {}

    public static WorldEventLog log(ServerLevel level) {
        // Creates and registers an empty log on first use, so this never returns null.
        return level.getDataStorage().computeIfAbsent(WorldEventLog.TYPE);
    }

    /** Posts a new event and returns the entry. */
    public static WorldEvent.Entry post(ServerLevel level, WorldEvent.Kind kind, WorldEvent.Stage stage,
                                        double x, double z, double radius, double magnitude) {
        return post(level, kind, stage, x, z, radius, magnitude, Double.NaN, 0);
    }

    /** Posts a new event carrying its heading and speed. */
    public static WorldEvent.Entry post(ServerLevel level, WorldEvent.Kind kind, WorldEvent.Stage stage,
                                        double x, double z, double radius, double magnitude,
                                        double heading, double speed) {
        WorldEventLog log = log(level);
        long now = level.getGameTime();
        // newId marks the log dirty even if the entry is never added. The start and latest tick
        // are both now.
        WorldEvent.Entry entry = new WorldEvent.Entry(log.newId(), kind, stage, level.dimension(),
                x, z, Math.max(0, radius), magnitude, now, now, heading, Math.max(0, speed));
        fire(level, log, entry);
        return entry;
    }

    /** Records the next stage of an existing event, carrying its heading and speed. Returns the entry, or {@code null} if the id is unknown. */
    public static WorldEvent.@Nullable Entry update(ServerLevel level, long id, WorldEvent.Stage stage,
                                                    double x, double z, double radius, double magnitude,
                                                    double heading, double speed) {
        WorldEventLog log = log(level);
        WorldEvent.Entry last = log.latest(id);
        // Unknown ids include ones trimmed out of the log by age or count, so an event can stop
        // being updatable once its entries expire.
        if (last == null) return null;
        WorldEvent.Entry entry = last.next(stage, level.getGameTime(), x, z,
                Math.max(0, radius), magnitude, heading, Math.max(0, speed));
        fire(level, log, entry);
        return entry;
    }

    /** Ends an event in place, at {@link WorldEvent.Stage#ENDED}. */
    public static WorldEvent.@Nullable Entry end(ServerLevel level, long id) {
        WorldEvent.Entry last = log(level).latest(id);
        if (last == null) return null;
        // Repeats the last position, size, heading and speed, so only the stage changes. Ending an
        // already ended event adds another ENDED entry.
        return update(level, id, WorldEvent.Stage.ENDED, last.x(), last.z(),
                last.radius(), last.magnitude(), last.heading(), last.speed());
    }

    /** The events a consumer should treat as in progress. */
    public static List<WorldEvent.Entry> live(ServerLevel level) {
        return log(level).live();
    }

    private static void fire(ServerLevel level, WorldEventLog log, WorldEvent.Entry entry) {
        // Listeners see the entry before it is in the log, so latest and live inside a handler
        // still show the previous state.
        NeoForge.EVENT_BUS.post(new WorldEvent(level, entry));
        log.add(entry, level.getGameTime());
    }
}
